/*
 * Checks how PomerovyRam lays out a centered child on a 200×200 frame. While the ratio is unknown,
 * the child fills the frame. Ratio 2 gives 200×100 at top 50, and cover mode gives 400×200 at left
 * −100.
 */
package eu.galvelin.kinoteka

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PomerovyRamTest {
    @Test
    fun detiMajuPomerVidea() {
        val context = RuntimeEnvironment.getApplication()
        val ram = PomerovyRam(context)
        val dieta = View(context)
        ram.addView(dieta, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // Each call measures and lays out the frame at exactly 200×200, then returns the child's
        // left, top, width and height.
        fun rozloz(): List<Int> {
            ram.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            ram.layout(0, 0, 200, 200)
            return listOf(dieta.left, dieta.top, dieta.width, dieta.height)
        }
        assertEquals(listOf(0, 0, 200, 200), rozloz())

        ram.setPomer(2f)
        // The setter must request the layout itself; the test only re-runs the layout by hand.
        assertTrue(ram.isLayoutRequested)
        assertEquals(listOf(0, 50, 200, 100), rozloz())

        ram.setVyplnit(true)
        assertTrue(ram.isLayoutRequested)
        assertEquals(listOf(-100, 0, 400, 200), rozloz())
    }
}
