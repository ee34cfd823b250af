/*
 * Builds backend request paths as strings relative to the base URL, grouped in nested objects by
 * the side that calls them: the member's own resources, media, setup packs, talk sessions, the
 * senior's device and a family member's view of one senior. Fixed paths are constants. The others
 * are functions that put each id as given into a string template. Nothing is stored or shared
 * between calls.
 */
package app.aldebex.model

/**
 * Backend paths, relative to the base URL, grouped by the side that calls them. Fixed paths
 * that only one call uses are spelled out at that call.
 */
object ApiPaths {

    /** The signed-in family member's own resources. */
    object Me {
        /**
         * Example: link("abc") gives "/v1/me/links/abc". Nothing here checks or encodes the id, so
         * an empty id gives "/v1/me/links/".
         */
        fun link(linkId: String) = "/v1/me/links/$linkId"
    }

    object Media {
        /**
         * meta and content share the /v1/media/{mediaId} prefix; content only appends /content.
         */
        fun meta(mediaId: String) = "/v1/media/$mediaId"
        fun content(mediaId: String) = "/v1/media/$mediaId/content"
    }

    object SetupPacks {
        /**
         * byCode and claim share the /v1/setup-packs/{code} prefix; claim only appends /claim.
         */
        fun byCode(code: String) = "/v1/setup-packs/$code"
        fun claim(code: String) = "/v1/setup-packs/$code/claim"
    }

    /** Talk sessions: the family side per senior, the senior side under `/v1/senior/talk`. */
    object Talk {
        /**
         * Family-side paths nest under /v1/seniors/{seniorId}/talk. The two senior-side paths at
         * the end take no senior id, and seniorAsk is keyed by a link id.
         */
        fun availability(seniorId: String) = "/v1/seniors/$seniorId/talk"
        fun ask(seniorId: String) = "/v1/seniors/$seniorId/talk/ask"
        fun sessions(seniorId: String) = "/v1/seniors/$seniorId/talk/sessions"
        /**
         * Both ids are plain Strings in senior-then-session order, so swapped arguments still
         * compile but build another path. For example, session("s1", "t9") gives
         * "/v1/seniors/s1/talk/sessions/t9".
         */
        fun session(seniorId: String, sessionId: String) = "/v1/seniors/$seniorId/talk/sessions/$sessionId"
        fun sessionEnd(seniorId: String, sessionId: String) = "/v1/seniors/$seniorId/talk/sessions/$sessionId/end"
        fun seniorSessionEnd(sessionId: String) = "/v1/senior/talk/sessions/$sessionId/end"
        fun seniorAsk(linkId: String) = "/v1/senior/links/$linkId/talk-ask"
    }

    /** The senior's device. */
    object Device {
        /** The realtime WebSocket that pushes [RealtimeEnvelope]s to the senior. */
        const val REALTIME = "/v1/senior/realtime"

        /**
         * Unlike every other path in this file, these three constants carry no /v1 prefix.
         */
        const val CURRENT = "/devices/current"
        const val DEVICES = "/me/devices"
        const val DEVICES_SUMMARY = "/me/devices/summary"

        /**
         * Senior-side paths sit under /v1/senior and take only the id of the linked record, never
         * a senior id.
         */
        fun link(linkId: String) = "/v1/senior/links/$linkId"
        fun linkDecision(linkId: String) = "/v1/senior/links/$linkId/decision"
        fun linkGrants(linkId: String) = "/v1/senior/links/$linkId/grants"
        /**
         * Family.sosResolve builds the family-side path for an SOS id, under
         * /v1/seniors/{seniorId}.
         */
        fun sosResolve(sosId: String) = "/v1/senior/sos/$sosId/resolve"
        fun command(commandId: String) = "/v1/senior/commands/$commandId"
        fun proposalDecision(proposalId: String) = "/v1/senior/proposals/$proposalId/decision"
        fun messageRead(messageId: String) = "/v1/senior/messages/$messageId/read"
    }

    /** A family member's view of one senior. */
    object Family {
        /**
         * These two constants are the only family paths without a senior id.
         */
        const val ACCEPT = "/v1/invitations/accept"
        const val SENIORS = "/v1/me/seniors"

        /**
         * Every function from here on starts with /v1/seniors/{seniorId}. For example, status("7")
         * gives "/v1/seniors/7/status".
         */
        fun senior(seniorId: String) = "/v1/seniors/$seniorId"
        fun invitations(seniorId: String) = "/v1/seniors/$seniorId/invitations"
        fun status(seniorId: String) = "/v1/seniors/$seniorId/status"
        fun health(seniorId: String) = "/v1/seniors/$seniorId/health"
        fun config(seniorId: String) = "/v1/seniors/$seniorId/config"
        fun location(seniorId: String) = "/v1/seniors/$seniorId/location"
        fun locationHistory(seniorId: String) = "/v1/seniors/$seniorId/location/history"
        fun snapshot(seniorId: String) = "/v1/seniors/$seniorId/snapshot"
        fun metricsDaily(seniorId: String) = "/v1/seniors/$seniorId/metrics/daily"
        fun events(seniorId: String) = "/v1/seniors/$seniorId/events"
        fun place(seniorId: String) = "/v1/seniors/$seniorId/place"
        fun placePing(seniorId: String) = "/v1/seniors/$seniorId/place/ping"
        fun moods(seniorId: String) = "/v1/seniors/$seniorId/moods"
        fun alerts(seniorId: String) = "/v1/seniors/$seniorId/alerts"
        fun zones(seniorId: String) = "/v1/seniors/$seniorId/zones"
        /**
         * zone appends the zone id to the zones collection path, the same pattern that command and
         * proposal follow.
         */
        fun zone(seniorId: String, zoneId: String) = "/v1/seniors/$seniorId/zones/$zoneId"
        fun commands(seniorId: String) = "/v1/seniors/$seniorId/commands"
        fun command(seniorId: String, commandId: String) = "/v1/seniors/$seniorId/commands/$commandId"
        /**
         * Cancel paths append /cancel to the single-item path, with the senior id first.
         */
        fun commandCancel(seniorId: String, commandId: String) = "/v1/seniors/$seniorId/commands/$commandId/cancel"
        fun proposals(seniorId: String) = "/v1/seniors/$seniorId/proposals"
        fun proposal(seniorId: String, proposalId: String) = "/v1/seniors/$seniorId/proposals/$proposalId"
        fun proposalCancel(seniorId: String, proposalId: String) = "/v1/seniors/$seniorId/proposals/$proposalId/cancel"
        fun messages(seniorId: String) = "/v1/seniors/$seniorId/messages"
        fun sos(seniorId: String) = "/v1/seniors/$seniorId/sos"
        fun sosAck(seniorId: String, sosId: String) = "/v1/seniors/$seniorId/sos/$sosId/ack"
        fun sosResolve(seniorId: String, sosId: String) = "/v1/seniors/$seniorId/sos/$sosId/resolve"
        fun media(seniorId: String) = "/v1/seniors/$seniorId/media"
    }
}
