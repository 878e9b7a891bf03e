/*
 * Policy states are stored by name, and unknown or null names fall back to ACTIVE.
 */
package lk.kulunu.kulunupayguard.policy

enum class PolicyState {
    ACTIVE,
    GRACE,
    RESTRICTED,
    RELEASED,
    DEPROVISION_WIPE;

    companion object {
        fun fromStorage(value: String?): PolicyState {
            return entries.firstOrNull { it.name == value } ?: ACTIVE
        }
    }
}
