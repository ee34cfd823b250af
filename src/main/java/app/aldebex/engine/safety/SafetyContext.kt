/*
 * Gathers the blueprint settings the safety gate reads into one small value, which the companion's
 * from builds from a whole blueprint.
 */
package app.aldebex.engine.safety

import app.aldebex.model.AddressForm
import app.aldebex.model.Blueprint
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.ModuleId

/** The blueprint settings [SafetyCore] decides by. */
data class SafetyContext(
    val confirm: ConfirmLevel,
    val modules: Set<ModuleId>,
    val addressForm: AddressForm,
    /** Seconds the SOS countdown leaves for cancelling. */
    val sosCountdownS: Int,
) {
    companion object {
        /**
         * Copies confirm, modules and addressForm under the same names, and takes the countdown
         * from the blueprint's sos section as cancelCountdownS.
         */
        fun from(blueprint: Blueprint): SafetyContext = SafetyContext(
            confirm = blueprint.confirm,
            modules = blueprint.modules,
            addressForm = blueprint.addressForm,
            sosCountdownS = blueprint.sos.cancelCountdownS,
        )
    }
}
