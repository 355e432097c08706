/*
 * Mapper whose names() returns the name of every item row in the database the current call is
 * routed to.
 */
package com.jsmframe.dao.mapper;

import java.util.List;

/**
 * Test mapper of table item, found by the mapper scanner.
 */
public interface ItemMapper {

    List<String> names();
}
