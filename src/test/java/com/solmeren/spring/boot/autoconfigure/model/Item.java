package com.solmeren.spring.boot.autoconfigure.model;

/**
 * Test row of table item, aliased through mybatis.typeAliasesPackage.
 */
public class Item {

    public String name;
}
