/*
 * Converts dose-log models to and from database rows, storing state and source as enum names.
 */
@file:JvmName("DoseRepositoryKt")

package app.aldebex.senior.reminders

import app.aldebex.model.DoseLog
import app.aldebex.model.DoseSource
import app.aldebex.model.DoseState
import app.aldebex.senior.data.DoseLogRow

/**
 * Renaming a DoseState or DoseSource constant makes older rows read back as the fallbacks in
 * toModel.
 */
fun DoseLog.toRow(): DoseLogRow = DoseLogRow(
    id = id,
    planId = planId,
    planName = planName,
    dueAt = dueAt,
    state = state.name,
    loggedAt = loggedAt,
    source = source.name,
)

/**
 * Unrecognised stored names never throw: state falls back to UNLOGGED, source to SENIOR.
 */
fun DoseLogRow.toModel(): DoseLog = DoseLog(
    id = id,
    planId = planId,
    planName = planName,
    dueAt = dueAt,
    state = runCatching { DoseState.valueOf(state) }.getOrDefault(DoseState.UNLOGGED),
    loggedAt = loggedAt,
    source = runCatching { DoseSource.valueOf(source) }.getOrDefault(DoseSource.SENIOR),
)
