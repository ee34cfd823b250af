/*
 * Pairs a medication plan with an optional photo path, null by default.
 */
package app.aldebex.senior.data

import app.aldebex.model.MedicationPlan

data class MedicationItem(val plan: MedicationPlan, val photoPath: String? = null)
