/*
 * The enrollment result: identifiers, an optional signing key in PEM form, and a policy envelope.
 */
package lk.kulunu.kulunupayguard.backend

data class EnrollmentResponse(
    val enrollmentId: String,
    val deviceToken: String,
    val policySigningPublicKeyPem: String?,
    val policy: PolicyEnvelope,
)
