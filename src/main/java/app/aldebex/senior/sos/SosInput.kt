package app.aldebex.senior.sos

import app.aldebex.model.SosTrigger

/** Событие, которое продвигает конечный автомат SOS. */
internal sealed interface SosInput {
    /** Нажатие SOS — запускает отсчёт. */
    data class Press(
        val trigger: SosTrigger,
        val countdownS: Int,
        val clientId: String,
        val chainSize: Int,
    ) : SosInput

    /** Секундный тик отсчёта. */
    data object Tick : SosInput

    /** «Отмена» на отсчёте. */
    data object Cancel : SosInput

    /** Переход к следующему контакту цепочки. */
    data object NextContact : SosInput

    /** Backend вернул id инцидента. */
    data class BackendRaised(val sosId: String) : SosInput

    /** Новые подтверждения — уже известные имена не повторяются. */
    data class Acked(val names: List<String>) : SosInput

    /** Результат отправки SMS. */
    data class SmsResult(val sent: Boolean) : SosInput

    /** Инцидент завершён → [SosEffect.Resolve]. */
    data object Resolve : SosInput

    /** Инцидент закрыт в другом месте. */
    data class ClosedElsewhere(val by: String?) : SosInput
}
