package profes.util;

import com.yanzhenjie.album.AlbumFile;

import java.util.ArrayList;

import profes.model.MessageAttach;

/**
 * Receives what the user picked: a list of album images, a single attachment, or a cancel notice.
 */
public interface CallbackSelect {
    void ReturnFiles(ArrayList<AlbumFile> files); //Retorna la lista de imagenes seleccionadas

    void ReturnFiles(MessageAttach messageAttach); //Retorna solo el unico archivo seleccionado.

    void Cancel(String donde_fue_llamado);
    //Se Envia por medio de un String que indique que la accion fue cancelada.
    //Ejemplo "Camara Cancelada" "Comunicado Cancelado"
}
