/*
 * Sizes every child of a FrameLayout to the video's aspect ratio, either fitted inside the frame
 * or covering it. FrameLayout's own layout then positions the children by their gravity. The
 * setters store the new state and request a layout only when the value changes. onMeasure lets
 * FrameLayout measure as usual, then measures the children again at exact sizes.
 */
package eu.galvelin.kinoteka

import android.content.Context
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * Rám, ktorý deťom dáva rozmer podľa pomeru strán videa, centrovaný podľa ich gravity.
 * Vyplnenie (cover) pokryje celý rám a obraz oreže, inak (contain) je celý obraz vnútri rámu.
 * Kým pomer nie je známy, deti vyplnia rám.
 */
class PomerovyRam(context: Context) : FrameLayout(context) {
    /**
     * A value of 0 means the ratio is unknown; onMeasure then keeps FrameLayout's own measurement
     * of the children.
     */
    private var pomer = 0f
    private var vyplnit = false

    /** Šírka / výška videa. */
    fun setPomer(pomer: Float) {
        // An unchanged value returns before requestLayout, so a repeated call causes no layout
        // pass. A new value takes effect at the next measure.
        if (this.pomer == pomer) return
        this.pomer = pomer
        requestLayout()
    }

    fun setVyplnit(vyplnit: Boolean) {
        if (this.vyplnit == vyplnit) return
        this.vyplnit = vyplnit
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = measuredWidth
        val h = measuredHeight
        // A zero-sized frame, or a ratio that is unknown or not positive, leaves the children as
        // FrameLayout measured them.
        if (pomer <= 0f || w == 0 || h == 0) return
        var sirka = w
        // The size starts from the full width: a 200×200 frame with ratio 2 gives 200×100.
        var vyska = (w / pomer).roundToInt()
        // Contain fits the height when the width-fitted picture is too tall; cover when it is too
        // short to cover the frame.
        if ((vyska > h) != vyplnit) {
            // Example in cover mode: on 200×200 with ratio 2, the height 100 is not above 200 and
            // vyplnit is true, so the size becomes 400 wide by 200 high.
            vyska = h
            sirka = (h * pomer).roundToInt()
        }
        val ws = MeasureSpec.makeMeasureSpec(sirka, MeasureSpec.EXACTLY)
        val hs = MeasureSpec.makeMeasureSpec(vyska, MeasureSpec.EXACTLY)
        // The frame keeps its own size w×h. A larger child centered by gravity spills past the
        // edges, for example to left −100.
        for (i in 0 until childCount) getChildAt(i).measure(ws, hs)
    }
}
