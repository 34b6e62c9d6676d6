package com.renvelia.sdk_android.domain.commands;

import com.renvelia.sdk_android.tools.NetworkUtils;

/**
 * Command para ser implementado por clases que gestionen comportamiento del sdk
 */
interface Command<T> {

    /**
     * Metodo a usar para ejecutar cada comportamiento
     * @return valor de salida esperado al realizar cada comportamiento
     */
    T execute();

    /**
     * Devuelve el estado de la ultima ejecucion
     * @return Devuelve el estado de la ultima ejecucion
     */
    NetworkUtils.Code getStatusCode();

}
