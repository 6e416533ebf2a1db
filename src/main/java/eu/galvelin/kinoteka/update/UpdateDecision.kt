/*
 * Three possible update outcomes; the two update cases carry the manifest.
 */
package eu.galvelin.kinoteka.update

sealed class UpdateDecision {
    data object None : UpdateDecision()
    data class Optional(val manifest: UpdateManifest) : UpdateDecision()
    data class Mandatory(val manifest: UpdateManifest) : UpdateDecision()
}
