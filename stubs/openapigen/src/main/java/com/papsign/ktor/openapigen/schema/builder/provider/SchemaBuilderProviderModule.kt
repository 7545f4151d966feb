// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen): a module that supplies schema builders.
package com.papsign.ktor.openapigen.schema.builder.provider

import com.papsign.ktor.openapigen.OpenAPIGen
import com.papsign.ktor.openapigen.modules.ModuleProvider
import com.papsign.ktor.openapigen.modules.OpenAPIModule
import com.papsign.ktor.openapigen.schema.builder.SchemaBuilder

interface SchemaBuilderProviderModule : OpenAPIModule {
    fun provide(apiGen: OpenAPIGen, provider: ModuleProvider<*>): List<SchemaBuilder>
}
