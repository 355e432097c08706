/*
 * Rewrites a MyBatis query that has non-default RowBounds. It appends "LIMIT ?, ?", binds offset
 * and limit as extra parameters and runs the query with default bounds. Unpaged queries pass
 * through unchanged, and any dialect other than mysql throws.
 */
package com.jsmframe.interceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Stand-in for the jsmframe framework's PageInterceptor: a RowBounds query is paged by the database.
 */
@Intercepts(@Signature(type = Executor.class, method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}))
public class PageInterceptor implements Interceptor {

    private String dbDialect;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object[] args = invocation.getArgs();
        RowBounds rowBounds = (RowBounds) args[2];
        if (rowBounds == RowBounds.DEFAULT) {
            return invocation.proceed();
        }
        if (!"mysql".equals(dbDialect)) {
            throw new IllegalStateException("unsupported page dbDialect: " + dbDialect);
        }
        MappedStatement ms = (MappedStatement) args[0];
        Configuration configuration = ms.getConfiguration();
        BoundSql boundSql = ms.getBoundSql(args[1]);
        List<ParameterMapping> mappings = new ArrayList<ParameterMapping>(boundSql.getParameterMappings());
        mappings.add(new ParameterMapping.Builder(configuration, "_pageOffset", int.class).build());
        mappings.add(new ParameterMapping.Builder(configuration, "_pageLimit", int.class).build());
        BoundSql pageSql = new BoundSql(configuration, boundSql.getSql() + " LIMIT ?, ?", mappings, args[1]);
        boundSql.getAdditionalParameters().forEach(pageSql::setAdditionalParameter);
        pageSql.setAdditionalParameter("_pageOffset", rowBounds.getOffset());
        pageSql.setAdditionalParameter("_pageLimit", rowBounds.getLimit());
        Executor executor = (Executor) invocation.getTarget();
        CacheKey cacheKey = executor.createCacheKey(ms, args[1], RowBounds.DEFAULT, pageSql);
        return executor.query(ms, args[1], RowBounds.DEFAULT, (ResultHandler<?>) args[3], cacheKey, pageSql);
    }

    @Override
    public void setProperties(Properties properties) {
        dbDialect = properties.getProperty("dbDialect");
    }
}
