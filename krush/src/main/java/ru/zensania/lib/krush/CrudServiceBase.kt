/*
 * CRUD contract over a base Query: crudList returns table DTOs, getCrudById a nullable DTO, create
 * a TId, update and delete an Int.
 */
package ru.zensania.lib.krush

import org.jetbrains.exposed.sql.Query

interface CrudServiceBase<TId : Any, TCrud, TCrudDto, TCrudTableDto> {
    fun baseCrudQuery(): Query
    fun crudList(configure: Query.() -> Unit = {}): List<TCrudTableDto>
    fun getCrudById(id: TId): TCrudDto?
    fun create(dto: TCrud): TId
    fun update(id: TId, dto: TCrud): Int
    fun delete(id: TId): Int
}
