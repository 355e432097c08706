/*
 * Checks the auto-configuration against three in-memory H2 databases in MySQL mode, created once
 * before all tests. Each test builds a fresh context through ApplicationContextRunner from the
 * shared properties plus one mysql.<db>.url for each database it wants. It then checks the beans,
 * routing by thread key, rollback, mapper loading, paging and caching. DB_CLOSE_DELAY=-1 keeps the
 * databases alive across contexts, so rows written by one test stay visible to the next. The one
 * test that inserts therefore rolls back, keeping three rows for the others.
 */
package com.solmeren.spring.boot.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jsmframe.dao.mapper.ItemMapper;
import com.jsmframe.db.DynamicDataSource;
import com.solmeren.spring.boot.autoconfigure.model.Item;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import javax.sql.DataSource;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The auto-configuration against H2 databases default, master and slave, each with rows named after it.
 */
class AutoConfigurationTest {

    /**
     * Prefix for statement ids given to SqlSessionTemplate, e.g. NS + "names".
     */
    private static final String NS = "com.jsmframe.dao.mapper.ItemMapper.";
    /**
     * Shared base properties. Tests override a single entry by adding a later value for the same
     * key.
     */
    private static final String[] PROPERTIES = {"mybatis.mapperLocations=classpath:mapper/*.xml",
        "mybatis.typeAliasesPackage=com.solmeren.spring.boot.autoconfigure.model",
        "mybatis.pageDbDialect=mysql", "ehcache.configLocation=classpath:ehcache.xml"};

    @EnableAutoConfiguration
    static class Application {
    }

    @BeforeAll
    static void createDatabases() throws Exception {
        for (String db : List.of("default", "master", "slave")) {
            // Each name opens its own named in-memory database. The statement and the insert are
            // closed together with the connection.
            try (Connection connection = DriverManager.getConnection(url(db))) {
                connection.createStatement().execute(
                        "CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
                PreparedStatement insert = connection.prepareStatement("INSERT INTO item (name) VALUES (?)");
                for (int i = 1; i <= 3; i++) {
                    // Rows are named after their database plus 1..3, e.g. master1, master2 and
                    // master3, which the routing and paging tests match.
                    insert.setString(1, db + i);
                    insert.executeUpdate();
                }
            }
        }
    }

    private static String url(String db) {
        // MODE=MySQL accepts the "LIMIT ?, ?" form that paging appends, and QUERY_STATISTICS=TRUE
        // records executed SQL for pagesInDatabase to read back.
        return "jdbc:h2:mem:" + db + ";MODE=MySQL;DB_CLOSE_DELAY=-1;QUERY_STATISTICS=TRUE";
    }

    /**
     * Only the named databases get a mysql.<db>.url, so no section exists for the others.
     */
    private static ApplicationContextRunner runner(String... databases) {
        ApplicationContextRunner runner = configured(MybatisConfig.class, MybatisMapperConfig.class)
                .withPropertyValues(PROPERTIES);
        for (String db : databases) {
            runner = runner.withPropertyValues("mysql." + db + ".url=" + url(db));
        }
        return runner;
    }

    /**
     * Every context also gets placeholder support and EhcacheConfig, so configured() with no
     * arguments still builds the cache beans.
     */
    private static ApplicationContextRunner configured(Class<?>... configurations) {
        return new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(
                PropertyPlaceholderAutoConfiguration.class, EhcacheConfig.class))
                .withConfiguration(AutoConfigurations.of(configurations));
    }

    /**
     * A new template over the context's factory, used to call statements by id without a mapper
     * proxy.
     */
    private static SqlSessionTemplate template(AssertableApplicationContext context) {
        return new SqlSessionTemplate(context.getBean(SqlSessionFactory.class));
    }

    /**
     * The key is set only for one mapper call and cleared in finally, so a failed assertion cannot
     * leave it on the runner's thread. A null key leaves routing to the default target.
     */
    private static String firstName(AssertableApplicationContext context, String key) {
        DynamicDataSource.setDataSourceKey(key);
        try {
            return context.getBean(ItemMapper.class).names().get(0);
        } finally {
            DynamicDataSource.clearDataSourceKey();
        }
    }

    @Test
    void registersThroughSpringFactories() {
        // Only the master url is given, and that is enough for every listed bean to be created.
        new ApplicationContextRunner().withUserConfiguration(Application.class).withPropertyValues(PROPERTIES)
                .withPropertyValues("mysql.master.url=" + url("master"))
                .run(context -> assertThat(context).hasBean("dynamicDataSource").hasBean("sqlSessionFactory")
                        .hasBean("transactionManager").hasBean("defaultCacheManager").hasBean("queryCache")
                        .hasBean("queryCacheEternal"));
    }

    @Test
    void buildsPoolsFromMysqlSections() {
        // Only master overrides maxActive, to 5; slave keeps the pool default of 8.
        runner("master", "slave").withPropertyValues("mysql.master.maxActive=5").run(context -> {
            assertThat(context.getBeansOfType(BasicDataSource.class))
                    .containsOnlyKeys("masterDataSource", "slaveDataSource");
            assertThat(context.getBean("masterDataSource", BasicDataSource.class).getMaxActive()).isEqualTo(5);
            assertThat(context.getBean("slaveDataSource", BasicDataSource.class).getMaxActive()).isEqualTo(8);
        });
        // With a slave url but no master url, the context fails to start.
        runner("slave").run(context -> assertThat(context).hasFailed());
    }

    @Test
    void routesByThreadKey() {
        runner("master", "slave").run(context -> {
            assertThat(firstName(context, null)).isEqualTo("master1");
            assertThat(firstName(context, "slave")).isEqualTo("slave1");
        });
        // With default and master, no key gives default1, and the key slave, which has no pool,
        // also falls back to default1 instead of failing.
        runner("default", "master").run(context -> {
            assertThat(firstName(context, null)).isEqualTo("default1");
            assertThat(firstName(context, "master")).isEqualTo("master1");
            assertThat(firstName(context, "slave")).isEqualTo("default1");
        });
    }

    @Test
    void rollsBackMybatisInsert() {
        // The insert and the count inside share the transaction, so 4 rows are seen.
        // setRollbackOnly makes executeWithoutResult roll back instead of commit, so 3 rows are
        // seen afterwards.
        runner("master").run(context -> {
            SqlSessionTemplate template = template(context);
            new TransactionTemplate(context.getBean("transactionManager", PlatformTransactionManager.class))
                    .executeWithoutResult(status -> {
                        template.insert(NS + "insert", "extra");
                        assertThat(template.selectList(NS + "names")).hasSize(4);
                        status.setRollbackOnly();
                    });
            assertThat(template.selectList(NS + "names")).hasSize(3);
        });
    }

    @Test
    void loadsMapperXmlAndAliasesSkippingBadLocation() {
        // The first location points into a jar that does not exist; the context still starts and
        // loads the mapper from the second location.
        runner("master").withPropertyValues("mybatis.mapperLocations=jar:file:missing.jar!/*.xml,classpath:mapper/*.xml")
                .run(context -> assertThat(template(context).<Item>selectList(NS + "items", List.of(2)))
                        .extracting(item -> item.name).containsExactly("master2"));
    }

    @Test
    void pagesInDatabase() {
        runner("master").run(context -> {
            // Ids 1..3 with RowBounds(1, 1) skip one row and take one, giving master2. The
            // statistics show SQL ending in "LIMIT ?, ?", so the database did the paging rather
            // than rows being skipped in memory.
            assertThat(template(context).<Item>selectList(NS + "items", List.of(1, 2, 3), new RowBounds(1, 1)))
                    .extracting(item -> item.name).containsExactly("master2");
            assertThat(new JdbcTemplate(context.getBean("masterDataSource", DataSource.class)).queryForList(
                    "SELECT SQL_STATEMENT FROM INFORMATION_SCHEMA.QUERY_STATISTICS", String.class))
                    .anyMatch(sql -> sql.endsWith("LIMIT ?, ?"));
        });
        // With oracle, unpaged queries still work but a paged one fails with a message naming the
        // dialect.
        runner("master").withPropertyValues("mybatis.pageDbDialect=oracle").run(context -> {
            assertThat(template(context).selectList(NS + "names")).hasSize(3);
            assertThatThrownBy(() -> template(context).selectList(NS + "names", null, new RowBounds(0, 1)))
                    .hasMessageContaining("oracle");
        });
    }

    @Test
    void scansMappers() {
        runner("master").run(context -> assertThat(context.getBean(ItemMapper.class).names()).hasSize(3));
        // With mybatis.basePackage=false, no mapper bean is registered.
        runner("master").withPropertyValues("mybatis.basePackage=false")
                .run(context -> assertThat(context).doesNotHaveBean(ItemMapper.class));
    }

    @Test
    void sharesCacheManagerFromConfigLocation() {
        // configured() with no configurations loads only the cache beans, so no database is needed
        // here.
        configured().withPropertyValues(PROPERTIES).run(context -> {
            CacheManager manager = context.getBean("defaultCacheManager", CacheManager.class);
            assertThat(manager.getName()).isEqualTo("testCacheManager");
            // Both caches must come from the one manager built from ehcache.configLocation, not
            // from separate managers.
            assertThat(context.getBean("queryCache", Ehcache.class).getCacheManager()).isSameAs(manager);
            Ehcache eternal = context.getBean("queryCacheEternal", Ehcache.class);
            assertThat(eternal.getCacheManager()).isSameAs(manager);
            assertThat(eternal.getCacheConfiguration().isEternal()).isTrue();
        });
        // Without ehcache.configLocation the context fails, with a message naming that property.
        configured().run(context -> assertThat(context).getFailure().hasMessageContaining("ehcache.configLocation"));
    }
}
