package com.quarelio.chat;

import java.util.List;
import java.util.Map;

/** The path a mesh peer's media takes, from a stats report. */
final class MeshRoute {
    private MeshRoute() {}

    /** "Relay" when the selected pair has a relay candidate on either side, "Direct" when both are known. */
    static String selected(Map<String, Map<String, Object>> stats, List<String> transportIds) {
        // The first transport with a decisive answer wins, so the order of transportIds matters.
        for (String transport : transportIds) {
            Map<String, Object> members = stats.get(transport);
            Object pairId = members == null ? null : members.get("selectedCandidatePairId");
            Map<String, Object> pair = pairId == null ? null : stats.get(pairId.toString());
            if (pair == null) continue;
            String local = type(stats, pair.get("localCandidateId")), remote = type(stats, pair.get("remoteCandidateId"));
            // One relay side is enough, even when the other side's type is unknown.
            if (local.equals("relay") || remote.equals("relay")) return "Relay";
            if (!local.equals("unknown") && !remote.equals("unknown")) return "Direct";
        }
        return "unknown";
    }

    /**
     * A missing id, candidate or candidateType all read as "unknown".
     */
    private static String type(Map<String, Map<String, Object>> stats, Object candidateId) {
        Map<String, Object> candidate = candidateId == null ? null : stats.get(candidateId.toString());
        Object type = candidate == null ? null : candidate.get("candidateType");
        return type == null ? "unknown" : type.toString();
    }
}
