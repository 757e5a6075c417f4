package profes.util;

import profes.model.MessageAttach;

/**
 * Single-attachment counterpart of CallbackSelect, without the album file list overload.
 */
public interface CallbackSelectMessage {
    void ReturnFiles(MessageAttach messageAttach); //Retorna solo el unico archivo seleccionado.

    void Cancel(String donde_fue_llamado);
    //Se Envia por medio de un String que indique que la accion fue cancelada.
    //Ejemplo "Camara Cancelada" "Comunicado Cancelado"
}
