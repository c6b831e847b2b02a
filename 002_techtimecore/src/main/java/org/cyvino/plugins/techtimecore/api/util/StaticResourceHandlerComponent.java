/*
 * Builds an absolute URL for a static resource path: the path is first made to begin with a slash,
 * then either appended to the canonical base URL or, when CDN support is reported, passed to the
 * web resource wrapper to transform.
 */
package org.cyvino.plugins.techtimecore.api.util;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("staticResourceHandlerComponent")
@ExportAsService
public class StaticResourceHandlerComponent
{


    private final ApplicationProperties applicationProperties;

  @Autowired
  public StaticResourceHandlerComponent(ApplicationProperties applicationProperties)
  {
    this.applicationProperties = applicationProperties;
  }

  public String transformStaticPath(String path)
  {
    // Null becomes "/", and "img/a.png" becomes "/img/a.png".
    if (path == null)
    {
      path = "/";
    }
    else if (!path.startsWith("/"))
    {
      path = "/" + path;
    }

    if (!WebResourceIntegrationWrapper.supportsCDN())
    {
      String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
      // Checked only when assertions are enabled; a trailing slash would give "//" in the joined
      // URL.
      assert !baseUrl.endsWith("/") : "Jira base url should never end in slash: " + baseUrl;
      return baseUrl + path;
    }

    return WebResourceIntegrationWrapper.transformUrl(path);
  }

}
