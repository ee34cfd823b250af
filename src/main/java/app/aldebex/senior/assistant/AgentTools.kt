package app.aldebex.senior.assistant

import app.aldebex.model.AiToolRisk
import app.aldebex.model.AiTools

/**
 * The agent's tool set and the risk each tool is gated at.
 *
 * Tools come from [AiTools]; those whose `since` is newer than [VERSION] are left out. A name absent
 * from the map is NEVER.
 */
object AgentTools {
    /**
     * Raising this admits every AiTools entry whose since is at most the new value.
     */
    const val VERSION = 1

    /**
     * Every tool this build can offer, mapped to its [ToolRisk]. An entry's risk comes straight from
     * [app.aldebex.model.AiToolSpec.risk].
     */
    val RISK: Map<String, ToolRisk> = AiTools.ALL
        .filter { it.since <= VERSION }
        .associate { tool ->
            tool.name to when (tool.risk) {
                // The when has no else branch, so a new AiToolRisk value breaks compilation until
                // it is mapped here.
                AiToolRisk.R0 -> ToolRisk.R0
                AiToolRisk.R1 -> ToolRisk.R1
                AiToolRisk.R2 -> ToolRisk.R2
                AiToolRisk.SOS -> ToolRisk.SOS
            }
        }

    /** Absent means NEVER: the tool is not available here, and it will never run. */
    fun risk(name: String): ToolRisk = RISK[name] ?: ToolRisk.NEVER

    /** Reply when the user declines a confirmation. */
    const val DECLINED = "انجام نشد: پاسخ «نه» بود."

    /** Reply for an action that cannot be done by voice. */
    const val NOT_BY_VOICE = "این کار با صدا انجام نمی‌شود."
}
