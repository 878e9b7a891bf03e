/*
 * Checks an ECDSA signature over a signed policy envelope using a PEM public key, and then turns
 * the verified payload JSON into a PolicyPayload. verifyAndParse rejects any other algorithm and
 * decodes the key, payload and signature. It parses JSON only after verification passes. The
 * private helpers strip the PEM wrapping, decode base64url, and read blank or null strings as
 * null. Every failure is raised as an exception, not returned as a value.
 */
package lk.kulunu.kulunupayguard.backend

import android.util.Base64
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object PolicySignatureVerifier {
    fun verifyAndParse(policyPublicKeyPem: String, envelope: PolicyEnvelope): PolicyPayload {
        // The algorithm is checked before any decoding, so an unsupported envelope fails without
        // touching the key or payload.
        if (envelope.algorithm != "SHA256withECDSA") {
            throw IllegalArgumentException("Unsupported policy signature algorithm: ${envelope.algorithm}")
        }

        val publicKeyBytes = decodePem(policyPublicKeyPem)
        val payloadBytes = decodeBase64Url(envelope.payloadBase64)
        val signatureBytes = decodeBase64Url(envelope.signature)

        val keyFactory = KeyFactory.getInstance("EC")
        // X509EncodedKeySpec expects SubjectPublicKeyInfo DER, which is what a PUBLIC KEY PEM body
        // carries.
        val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(publicKeyBytes))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        // The signature covers the decoded payload bytes, not the base64 text, so the JSON below
        // is parsed from exactly the bytes that were verified.
        verifier.update(payloadBytes)

        if (!verifier.verify(signatureBytes)) {
            throw IllegalStateException("Policy signature verification failed")
        }

        // getString throws JSONException if a required key is missing, while fields read through
        // the opt helpers may be null and reason_code falls back to SYNC.
        val json = JSONObject(String(payloadBytes, StandardCharsets.UTF_8))
        return PolicyPayload(
            enrollmentId = json.getString("enrollment_id"),
            desiredState = json.getString("desired_state"),
            reasonCode = json.optString("reason_code", "SYNC"),
            issuedAt = json.getString("issued_at"),
            validUntil = json.getString("valid_until"),
            graceUntil = optNullableString(json, "grace_until"),
            policyVersion = json.getString("policy_version"),
            command = json.optJSONObject("command")?.toPolicyCommand(),
            offlineLockAt = optNullableString(json, "offline_lock_at"),
            managementProvider = optNullableString(json, "management_provider"),
            location = json.optJSONObject("location"),
            experience = json.optJSONObject("experience"),
            companyBranding = json.optJSONObject("company_branding"),
        )
    }

    private fun JSONObject.toPolicyCommand(): PolicyCommand? {
        // A command object lacking either command_id or command gives a null command, not a
        // partial one.
        val id = optNullableString(this, "command_id") ?: return null
        val commandType = optNullableString(this, "command") ?: return null
        return PolicyCommand(
            commandId = id,
            command = commandType,
            requestedAt = optNullableString(this, "requested_at"),
        )
    }

    private fun decodePem(pem: String): ByteArray {
        // The header, footer and all whitespace are removed so that line-wrapped PEM decodes as a
        // single base64 string.
        val cleaned = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        return Base64.decode(cleaned, Base64.DEFAULT)
    }

    private fun decodeBase64Url(value: String): ByteArray {
        // NO_PADDING lets unpadded base64url values decode.
        return Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun optNullableString(json: JSONObject, key: String): String? {
        // JSON null and blank strings both become null, so "grace_until": "" yields null.
        if (json.isNull(key)) return null
        return json.optString(key).ifBlank { null }
    }
}
