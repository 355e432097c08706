/*
 * Lets MyBatis list the class files under a package URL by asking Spring's resource resolver,
 * which also finds entries inside Spring Boot's nested jars. list turns each found class URL back
 * into a path relative to the requested package. It does this by cutting off the decoded root and
 * putting the requested path in front.
 */
package com.solmeren.spring.boot.autoconfigure;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.io.VFS;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * mybatis VFS, 通过 spring 扫描 class, 支持 spring boot jar.
 */
public class SpringBootVFS extends VFS {

    private final ResourcePatternResolver resourceResolver =
            new PathMatchingResourcePatternResolver(getClass().getClassLoader());

    @Override
    public boolean isValid() {
        // Always reports itself usable, whatever the runtime.
        return true;
    }

    @Override
    protected List<String> list(URL url, String path) throws IOException {
        // Trailing slashes are trimmed from both root and path, so each joined name has exactly
        // one slash between them.
        String root = url.toString().replaceAll("/+$", "");
        // Found resources may spell the folder with another URL encoding: compare decoded.
        int rootLength = URLDecoder.decode(root, StandardCharsets.UTF_8).length();
        String prefix = path.replaceAll("/+$", "");
        List<String> names = new ArrayList<String>();
        for (Resource resource : resourceResolver.getResources(root + "/**/*.class")) {
            String name = URLDecoder.decode(resource.getURL().toString(), StandardCharsets.UTF_8);
            // Example: root ".../com/x", path "com/x", resource ".../com/x/a/B.class" gives
            // "com/x/a/B.class".
            names.add(prefix + name.substring(rootLength));
        }
        return names;
    }
}
