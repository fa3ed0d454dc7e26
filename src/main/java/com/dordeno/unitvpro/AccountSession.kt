package com.dordeno.unitvpro

import com.google.gson.JsonParseException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Branch order matters: AccountChangedException and TimeoutCancellationException are
 * CancellationException subtypes, and GlobalDnsUnavailableException must precede the IOException
 * branch. Unmatched types get the library-preparation message.
 */
fun accountFailureMessage(error: Throwable): String = when (error) {
    is SessionRevokedException -> "A sessão anterior foi revogada. Informe os dados e inicie uma nova tentativa de login."
    is AccountChangedException -> "A conta mudou durante o carregamento. Tente novamente."
    is TimeoutCancellationException -> "Tempo limite ao carregar a conta. Tente novamente."
    is CancellationException -> "Carregamento cancelado. Tente novamente."
    is AccountLoadException -> when (error.failure) {
        // Same text as a GlobalDnsUnavailableException whose accountReason is "expired".
        AccountFailure.EXPIRED -> "Acesso expirado, entre em contato e recarregue sua lista!"
        AccountFailure.AUTHENTICATION -> "A nova conta não foi autenticada. Confira os dados no painel."
        AccountFailure.INVALID_RESPONSE -> "O servidor retornou uma resposta vazia ou inválida."
        AccountFailure.NETWORK -> "Falha de rede ou tempo limite. Tente novamente."
        AccountFailure.INCOMPLETE_LIBRARY -> "Biblioteca incompleta. Tente atualizar novamente."
    }
    is JsonParseException -> "O servidor retornou uma resposta vazia ou inválida."
    is GlobalDnsUnavailableException -> if (error.accountReason == "expired") {
        "Acesso expirado, entre em contato e recarregue sua lista!"
    } else {
        "Falha na conexão com todos os servidores. Tente novamente."
    }
    is IOException -> "Falha de rede ou tempo limite. Tente novamente."
    else -> "Não foi possível preparar as bibliotecas. Tente novamente."
}
