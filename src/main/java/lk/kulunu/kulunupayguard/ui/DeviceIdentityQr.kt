/*
 * Builds QR text: a fixed prefix followed by a pattern-checked enrollment ID.
 */
package lk.kulunu.kulunupayguard.ui

/** Builds the QR payload for a validated enrollment identifier. */
object DeviceIdentityQr {
    fun payload(enrollmentId: String): String {
        // Accepts 4 to 80 characters starting alphanumeric; "ab1" throws IllegalArgumentException.
        require(enrollmentId.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{3,79}"))) {
            "Invalid enrollment ID"
        }
        return "KPGID1:$enrollmentId"
    }
}
