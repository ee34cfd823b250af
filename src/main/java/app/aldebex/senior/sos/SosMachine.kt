/*
 * Runs the SOS flow as pure transitions: each call maps the current state, an input and a
 * timestamp to a new state and a list of effects for the caller to carry out. Idle accepts only a
 * press. Countdown takes ticks or a cancel. Active walks the contact chain and records backend,
 * SMS and acknowledgement results until it is resolved or closed. Any input that does not fit the
 * current state returns that state unchanged with no effects.
 */
package app.aldebex.senior.sos

/**
 * Чистый конечный автомат SOS. reduce(текущее, событие, now) → (новое состояние, эффекты);
 * здесь нет таймеров/диалеров — только переходы.
 */
internal object SosMachine {

    fun reduce(
        state: SosState,
        input: SosInput,
        now: Long,
    ): Pair<SosState, List<SosEffect>> = when (state) {

        SosState.Idle -> when (input) {
            is SosInput.Press -> {
                // A countdown of zero or less becomes 1, so the first Tick activates at once.
                val n = input.countdownS.coerceAtLeast(1)
                val next = SosState.Countdown(
                    secondsLeft = n,
                    total = n,
                    clientId = input.clientId,
                    trigger = input.trigger,
                    chainSize = input.chainSize,
                )
                next to listOf(SosEffect.CountdownStarted(n))
            }
            else -> state to emptyList()
        }

        is SosState.Countdown -> when (input) {
            // With n = 3, ticks take secondsLeft from 3 to 2 to 1, and the third tick activates,
            // so activation comes after exactly n ticks.
            SosInput.Tick ->
                if (state.secondsLeft > 1) state.copy(secondsLeft = state.secondsLeft - 1) to emptyList()
                else activate(state, now)
            SosInput.Cancel -> SosState.Idle to listOf(SosEffect.Cancelled)
            else -> state to emptyList()
        }

        is SosState.Active -> when (input) {
            // Цепочка: следующий номер. Дошли до конца → экстренный вызов.
            SosInput.NextContact -> {
                val next = state.chainIndex + 1
                // With chainSize 3 and chainIndex 2, next is 3, so the index is clamped to 3 and
                // an emergency call is dialled; every later NextContact dials it again.
                if (next < state.chainSize) state.copy(chainIndex = next) to listOf(SosEffect.Call(next))
                else state.copy(chainIndex = state.chainSize) to listOf(SosEffect.DialEmergency)
            }
            is SosInput.BackendRaised ->
                state.copy(sosId = input.sosId, backendSent = true) to emptyList()
            is SosInput.Acked -> {
                // Known names are skipped as well as blank ones. For example, ["Ann","Ann",""]
                // with Ann already acked yields nothing, so no announcement is made.
                val fresh = input.names
                    .filter { it.isNotBlank() && it !in state.ackNames }
                    .distinct()
                if (fresh.isEmpty()) state to emptyList()
                else state.copy(ackNames = state.ackNames + fresh) to listOf(SosEffect.AnnounceAck(fresh))
            }
            is SosInput.SmsResult ->
                state.copy(smsSent = input.sent) to emptyList()
            SosInput.Resolve ->
                SosState.Idle to listOf(SosEffect.Resolve(state.clientId, state.sosId))
            is SosInput.ClosedElsewhere ->
                SosState.Idle to listOf(SosEffect.ClosedElsewhere(input.by))
            else -> state to emptyList()
        }
    }

    /**
     * Окончание отсчёта. Первый эффект — звонок первому контакту цепочки,
     * при пустой цепочке — экстренный вызов; за ним SMS и Raise.
     */
    private fun activate(c: SosState.Countdown, now: Long): Pair<SosState, List<SosEffect>> {
        val active = SosState.Active(
            clientId = c.clientId,
            raisedAt = now,
            trigger = c.trigger,
            chainIndex = if (c.chainSize > 0) 0 else c.chainSize,
            chainSize = c.chainSize,
        )
        val dial = if (c.chainSize > 0) SosEffect.Call(0) else SosEffect.DialEmergency
        // The call goes first, then the SMS, then Raise, which carries now as the raise time.
        return active to listOf(dial, SosEffect.SendSms, SosEffect.Raise(c.clientId, now, c.trigger))
    }
}
