package com.quarelio.chat;

import org.json.JSONObject;

/** The text a mesh signal's data is hashed as: RatchetStore's canonical form. */
final class MeshSignalCanonical {
    private MeshSignalCanonical() {}

    /**
     * Delegating keeps this text from drifting from RatchetStore's canonical form.
     */
    static String encode(JSONObject data) {
        return RatchetStore.canonical(data);
    }
}
