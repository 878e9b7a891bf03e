/*
 * Returns true only when enrolled and owner are true, released is false, provider is exactly
 * "lab_custom_dpc" (null fails), and the state is neither RELEASED nor DEPROVISION_WIPE.
 */
package lk.kulunu.kulunupayguard.management

import lk.kulunu.kulunupayguard.policy.PolicyState

object ManagementEligibility {
    fun eligible(
        enrolled: Boolean,
        released: Boolean,
        owner: Boolean,
        provider: String?,
        state: PolicyState,
    ): Boolean = enrolled &&
        !released &&
        owner &&
        provider == "lab_custom_dpc" &&
        state != PolicyState.RELEASED &&
        state != PolicyState.DEPROVISION_WIPE
}
