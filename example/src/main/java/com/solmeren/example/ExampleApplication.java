/*
 * Runs once at startup against the configured database and prints what it finds. It lists the
 * items three ways: unpaged, paged, and routed to the slave key. It then shows that an insert made
 * inside a transaction is undone by rollback, and round-trips one value through the query cache.
 * Every MyBatis call goes through the single SqlSessionTemplate built in the constructor.
 */
package com.solmeren.example;

import com.jsmframe.db.DynamicDataSource;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Example host: runs each job of the auto-configuration once against MariaDB and prints it.
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

    private final SqlSessionTemplate sql;
    private final PlatformTransactionManager transactionManager;
    private final Ehcache queryCache;
    private final Ehcache queryCacheEternal;

    public ExampleApplication(SqlSessionFactory sqlSessionFactory, PlatformTransactionManager transactionManager,
            Ehcache queryCache, Ehcache queryCacheEternal) {
        // The template is built here over the injected factory rather than injected itself; it
        // opens and closes a session for each call, so one instance serves the whole run.
        this.sql = new SqlSessionTemplate(sqlSessionFactory);
        this.transactionManager = transactionManager;
        this.queryCache = queryCache;
        this.queryCacheEternal = queryCacheEternal;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(String... args) {
        System.out.println("no key: " + sql.selectList("example.items"));
        // RowBounds(2, 2) means offset 2 and limit 2, which is the second page when pages hold two
        // rows.
        System.out.println("page 2 of 2: " + sql.selectList("example.items", null, new RowBounds(2, 2)));
        // The key is held per thread. The finally clears it, so the count and transaction steps
        // below go back to default routing even if this query throws.
        DynamicDataSource.setDataSourceKey("slave");
        try {
            System.out.println("key slave: " + sql.selectList("example.items"));
        } finally {
            DynamicDataSource.clearDataSourceKey();
        }
        // selectOne is unboxed to int, so a null count would throw a NullPointerException here.
        int before = sql.<Integer>selectOne("example.count");
        // If the session factory takes part in this manager's transactions, inside is before + 1
        // and the count printed after rollback equals before again.
        TransactionStatus transaction = transactionManager.getTransaction(new DefaultTransactionDefinition());
        sql.insert("example.insert", "rolled back");
        int inside = sql.<Integer>selectOne("example.count");
        transactionManager.rollback(transaction);
        System.out.println("count before " + before + ", in transaction " + inside
                + ", after rollback " + sql.<Integer>selectOne("example.count"));
        queryCache.put(new Element("greeting", "hello"));
        // get returns null for an absent or expired key, so calling getObjectValue right after put
        // relies on the entry still being present.
        System.out.println("queryCache greeting: " + queryCache.get("greeting").getObjectValue()
                + ", queryCacheEternal eternal: " + queryCacheEternal.getCacheConfiguration().isEternal());
    }
}
