/*
 * Adapts a suspend handler whose context, parameter and body types are all Unit into a function
 * that registers that handler on a NormalOpenAPIRoute when invoked.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext

import kotlin.reflect.typeOf

private class AuthRoutePreHandler(
    private val body: (
        suspend OpenAPIPipelineResponseContext<Unit>.(
            Unit,
            Unit
        ) -> Unit
        )
) : (NormalOpenAPIRoute) -> Unit {

    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(route: NormalOpenAPIRoute) {
        // The three Unit type descriptors must agree with the Unit types in body's signature,
        // since route.handle receives both.
        route.handle(
            typeOf<Unit>(),
            typeOf<Unit>(),
            typeOf<Unit>(),
            body
        )
    }

}
