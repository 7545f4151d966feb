/*
 * CRUD contract where create returns no id, update takes only the dto, and getCrudById yields
 * TCrud rather than a DTO.
 */
package ru.zensania.lib.krush

import org.jetbrains.exposed.sql.Query

interface CrudServiceCustomIdBase<TId : Any, TCrud, TCrudDto> {
    fun baseCrudQuery(): Query
    fun crudList(configure: Query.() -> Unit = {}): List<TCrudDto>
    fun getCrudById(id: TId): TCrud?
    fun create(dto: TCrud)
    fun update(dto: TCrud): Int
    fun delete(id: TId): Int
}
