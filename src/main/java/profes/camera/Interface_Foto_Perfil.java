/*
 * Callback that delivers a JSON result object to its implementer, such as Crop_Circular.
 */
package profes.camera;

import org.json.JSONObject;

public interface Interface_Foto_Perfil {
    void show_foto_perfil(JSONObject object_perfil);
}
