package com.eltatec.casp.desktop.signer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a CASP participant class, as returned by the server for the calling participant.
 */
@SuppressWarnings("unused")
public class CaspParticipant {
    public final String id;
    public final String name;
    public final String email, role, status;

    /**
     * id and name are required. email, role and status become null when missing or JSON null.
     */
    public CaspParticipant(JSONObject response) throws JSONException {
        id = response.getString("id");
        name = response.getString("name");
        email = response.isNull("email") ? null : response.getString("email");
        role = response.isNull("role") ? null : response.getString("role");
        status = response.isNull("status") ? null : response.getString("status");
    }

    @Override
    public String toString() {
        return "CaspParticipant{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", role='" + role + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
