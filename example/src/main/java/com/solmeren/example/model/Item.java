/*
 * Row holder whose toString prints the id then the name, e.g. id 3 and name x give "3 x".
 */
package com.solmeren.example.model;

/**
 * Row of table item, aliased as "item" through mybatis.typeAliasesPackage.
 */
public class Item {

    public int id;
    public String name;

    @Override
    public String toString() {
        return id + " " + name;
    }
}
