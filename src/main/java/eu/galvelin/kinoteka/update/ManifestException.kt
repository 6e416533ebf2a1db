package eu.galvelin.kinoteka.update

/** A manifest failure together with the reason it was rejected. */
class ManifestException(val reason: Reason, message: String) : Exception(message) {
    /**
     * Reason lets callers branch on the failure without parsing the message.
     */
    enum class Reason { TOO_LARGE, INVALID_JSON, MISSING_FIELD, BAD_FIELD, BAD_URL, BAD_SHA256 }
}
