package app.aldebex.senior.settings

import app.aldebex.designsystem.edition.Edition
import app.aldebex.designsystem.edition.EditionChild
import app.aldebex.model.BlueprintOp
import app.aldebex.model.Command
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.EditMode
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Grant
import app.aldebex.model.Grants
import app.aldebex.model.Layout
import app.aldebex.model.Link
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationMode
import app.aldebex.model.MedicationPlan
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.Proposal
import app.aldebex.model.Reminder
import app.aldebex.model.ReminderKind
import app.aldebex.model.Schedule
import app.aldebex.model.Scope
import app.aldebex.model.TimeOfDay
import app.aldebex.senior.AppContainer
import app.aldebex.senior.core.AppEdition
import app.aldebex.senior.data.ConfigRepository

/**
 * Demo data for a sandboxed senior: the cast (the senior, their contacts and
 * family members) and the scenario [seed] writes from it.
 *
 * Without an edition the standard cast is used; an edition with children
 * replaces it with a cast built from those children.
 */
object DemoData {

    /** A family member as the demo presents them. */
    data class Member(val name: String, val relation: String, val phoneMasked: String)

    /** Everyone the demo scenario revolves around. */
    data class Cast(
        val seniorName: String,
        /** Saved contacts. */
        val contacts: List<Contact>,
        val doctor: String,
        /** The member already in the circle. */
        val member: Member,
        /** The member asking to join. */
        val asking: Member,
    ) {
        /** Note from [asking] when they request to join the circle. */
        val askingNote: String
            get() = "سلام $seniorName، ${asking.name} هستم."

        /** Family message [member] sends to the senior. */
        val message: String
            get() = "سلام $seniorName، عصر میام پیشت."
    }

    /** The standard demo cast, used when no edition children are available. */
    private val standardCast: Cast = run {
        val primary = Contact("demo_maryam", "مریم", "دخترم", listOf("09121234567"), order = 0, isEmergency = true)
        val ali = Contact("demo_ali", "علی", "پسرم", listOf("09129876543"), order = 1)
        // Its name also feeds Cast.doctor, which the appointment reminder's note uses.
        val doctor = Contact("demo_doctor", "دکتر رضایی", "دکترم", listOf("02188776655"), order = 2)
        Cast(
            seniorName = "مادرجان",
            contacts = listOf(primary, ali, doctor),
            doctor = doctor.name,
            member = Member("سارا", "دخترم", "+98912***4567"),
            asking = Member("رضا", "نوه\u200cام", "+98935***1122"),
        )
    }

    /** Mock phones for edition children, picked by the child's position. */
    private val editionPhones = listOf(
        "09121112233", "09129876543", "09121234567", "09123334455", "09127778899",
    )

    /**
     * The cast for [edition]: its children as contacts plus a doctor, a named
     * child (or the first) as the circle member and another named child (or the
     * last) asking to join. `null` — or an edition without children — resolves
     * to the standard cast.
     */
    internal fun cast(edition: Edition?): Cast {
        // An edition without children leaves no one to pick the member or the asking child from,
        // so it falls back to the standard cast just as null does.
        if (edition == null || edition.children.isEmpty()) return standardCast

        val children = edition.children
        // With a single child, first and last are the same child, so member and asking become one
        // person.
        val member = edition.child("وحید") ?: children.first()
        val asking = edition.child("نرگس") ?: children.last()
        // Only the circle member is marked as the emergency contact. The test is equality, so any
        // equal child also becomes one. The doctor is appended with order equal to children.size,
        // which places it after every child.
        val contacts = children.mapIndexed { index, child ->
            Contact(
                id = childId(index, child),
                name = child.name,
                relation = child.relation,
                phones = listOf(phoneOf(children, child)),
                order = index,
                isEmergency = child == member,
            )
        } + Contact(
            id = "demo_doctor",
            name = "دکتر امینی",
            relation = "دکترم",
            phones = listOf("02188776655"),
            order = children.size,
        )
        // seniorName comes from the edition's seniorAddress, so askingNote and message both greet
        // the senior by that form.
        return Cast(
            seniorName = edition.seniorAddress,
            contacts = contacts,
            doctor = "دکتر امینی",
            member = Member(member.name, member.relation, maskedPhone(children, member)),
            asking = Member(asking.name, asking.relation, maskedPhone(children, asking)),
        )
    }

    /** The child's mock phone, chosen by its position among the children. */
    private fun phoneOf(children: List<EditionChild>, child: EditionChild): String =
        editionPhones[children.indexOf(child) % editionPhones.size]

    private fun maskedPhone(children: List<EditionChild>, child: EditionChild): String {
        // The position comes from indexOf, so equal children all get the first one's phone.
        // Positions wrap modulo five: the sixth child reuses the first phone.
        val phone = phoneOf(children, child)
        // This drops the leading 0 and keeps the next three digits and the last four, so
        // "09121112233" becomes "+98912***2233". substring needs at least four characters, and
        // every editionPhones entry has eleven.
        return "+98${phone.substring(1, 4)}***${phone.takeLast(4)}"
    }

    /**
     * The contact id for a child: two names reuse the standard cast's ids,
     * every other child gets an indexed id.
     */
    private fun childId(index: Int, child: EditionChild): String = when (child.name) {
        "علی" -> "demo_ali"
        "نجمه" -> "demo_maryam"
        else -> "demo_child_${index + 1}"
    }

    /**
     * Seeds the demo scenario for the cast of [edition]: contacts, meds and a
     * doctor's appointment, two circle links, a family message, a proposal and
     * a photo request.
     */
    suspend fun seed(c: AppContainer, edition: Edition? = AppEdition.current) {
        // now is read once, so the links, proposal and command below share one timestamp, and the
        // message's time is derived from it.
        val now = c.clock.now()
        val cast = cast(edition)

        val contacts = cast.contacts

        // The senior's own things: contacts, meds and an appointment tomorrow at 10:30.
        val today = c.clock.localNow()
        val meds = listOf(
            MedicationPlan(
                id = "demo_bp",
                name = "قرص فشار",
                dose = "یک قرص",
                instructions = "بعد از صبحانه",
                schedule = Schedule(times = listOf(TimeOfDay(8, 0), TimeOfDay(20, 0))),
                color = "#C5352B",
            ),
            MedicationPlan(
                id = "demo_sugar",
                name = "قرص قند",
                dose = "نصف قرص",
                instructions = "با ناهار",
                schedule = Schedule(times = listOf(TimeOfDay(13, 0))),
                color = "#1B4562",
            ),
        )
        // This is tomorrow at 10:30 wall time in the clock's zone, as epoch milliseconds. If 10:30
        // falls in a daylight-saving gap, atZone moves it later.
        val doctorAt = today.toLocalDate().plusDays(1).atTime(10, 30)
            .atZone(c.clock.zone()).toInstant().toEpochMilli()
        val reminders = listOf(
            Reminder(
                id = "demo_doctor_visit",
                title = "وقت دکتر",
                kind = ReminderKind.APPOINTMENT,
                schedule = Schedule(oneOffAt = doctorAt),
                note = "مطب ${cast.doctor}",
            ),
        )
        // Contacts, meds and the reminder go out in a single applyChanges call, tagged as the
        // senior's own change.
        val changes = buildList<ConfigChange> {
            contacts.forEach { add(ConfigChange.ContactUpsert(it)) }
            meds.forEach { add(ConfigChange.MedicationUpsert(it)) }
            reminders.forEach { add(ConfigChange.ReminderUpsert(it)) }
        }
        c.config.applyChanges(changes, ConfigRepository.SENIOR)

        // Two circle links: an active member with grants and a pending request.
        c.circle.upsert(
            Link(
                id = "demo_lnk_sara",
                seniorId = "sen_demo",
                memberId = "demo_usr_sara",
                memberName = cast.member.name,
                memberPhoneMasked = cast.member.phoneMasked,
                seniorName = cast.seniorName,
                relationLabel = cast.member.relation,
                status = LinkStatus.ACTIVE,
                grants = listOf(
                    Grant.location(LocationMode.ASK),
                    Grant.toggle(Scope.PHOTO_REQUEST, true),
                    Grant.toggle(Scope.DEVICE_RING, true),
                    Grant.edit(Scope.CONTACTS_EDIT, EditMode.ASK),
                    Grant.edit(Scope.BLUEPRINT_PROPOSE, EditMode.ASK),
                    Grant.toggle(Scope.STATUS_VIEW, true),
                    Grant.toggle(Scope.MEDS_VIEW, true),
                    Grant.toggle(Scope.ALERTS_SOS, true),
                    Grant.toggle(Scope.ALBUM_SEND, true),
                ),
                requestedAt = now,
                updatedAt = now,
            ),
        )
        // This link is pending, so it carries offeredGrants and a request note instead of granted
        // scopes.
        c.circle.upsert(
            Link(
                id = "demo_lnk_reza",
                seniorId = "sen_demo",
                memberId = "demo_usr_reza",
                memberName = cast.asking.name,
                memberPhoneMasked = cast.asking.phoneMasked,
                seniorName = cast.seniorName,
                relationLabel = cast.asking.relation,
                status = LinkStatus.PENDING,
                requestedGrants = Grants.suggestedForNewMember(),
                note = cast.askingNote,
                requestedAt = now,
                updatedAt = now,
            ),
        )

        // One family message, sent 20 minutes ago.
        c.messages.merge(
            listOf(
                FamilyMessage(
                    id = "demo_msg_1",
                    seniorId = "sen_demo",
                    direction = MessageDirection.TO_SENIOR,
                    kind = MessageKind.TEXT,
                    fromId = "demo_usr_sara",
                    fromName = cast.member.name,
                    text = cast.message,
                    createdAt = now - 20 * 60_000,
                ),
            ),
        )

        // One proposal from the active member: switch the layout to a grid.
        c.proposals.receive(
            Proposal(
                id = "demo_prp_1",
                seniorId = "sen_demo",
                createdBy = "demo_usr_sara",
                createdByName = cast.member.name,
                baseVersion = 0,
                changes = listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetLayout(Layout.GRID)))),
                note = "شش کاشی که برنامه\u0654 امروز هم باشد",
                requiresApproval = true,
                createdAt = now,
            ),
        )

        // One pending photo request from the active member.
        c.commands.receive(
            Command(
                id = "demo_cmd_photo",
                seniorId = "sen_demo",
                type = CommandType.REQUEST_PHOTO,
                state = CommandState.PENDING,
                issuedBy = "demo_usr_sara",
                issuedByName = cast.member.name,
                issuedAt = now,
                expiresAt = now + CommandType.REQUEST_PHOTO.ttlMs,
            ),
        )
    }
}
