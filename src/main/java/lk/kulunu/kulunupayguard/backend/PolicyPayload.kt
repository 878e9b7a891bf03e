/*
 * The fields of a policy: target state, reason, validity and grace times as strings, version, an
 * optional command, and optional raw JSON sections.
 */
package lk.kulunu.kulunupayguard.backend

import org.json.JSONObject

data class PolicyPayload(
    val enrollmentId: String,
    val desiredState: String,
    val reasonCode: String,
    val issuedAt: String,
    val validUntil: String,
    val graceUntil: String?,
    val policyVersion: String,
    val command: PolicyCommand?,
    val offlineLockAt: String?,
    val managementProvider: String?,
    val location: JSONObject? = null,
    val experience: JSONObject? = null,
    val companyBranding: JSONObject? = null,
)
