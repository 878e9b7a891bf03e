/*
 * Immutable branding values checked and built by CompanyBrandingStore.parse.
 */
package lk.kulunu.kulunupayguard.experience

import android.graphics.Bitmap

data class CompanyBranding(val revision: Int, val enabled: Boolean, val organization: String, val supportPhone: String, val accent: String, val logo: Bitmap?)
