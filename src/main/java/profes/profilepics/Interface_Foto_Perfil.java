/*
 * Single-method callback interface that hands an implementer a JSONObject response to show.
 */
package profes.profilepics;

import org.json.JSONObject;

public interface Interface_Foto_Perfil {

    void show_foto_perfil(JSONObject response);

}
