// Host stand-in: the host's I18nResolver over the i18n resources that the plug-ins' descriptors name.
package stubs.host;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

public class HostI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    /** @param resources classpath locations of .properties files, read as UTF-8 */
    public HostI18nResolver(List<String> resources) {
        for (String resource : resources) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IllegalStateException("Missing i18n resource " + resource);
                }
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public String getText(String key) {
        return getText(key, new Serializable[0]);
    }

    /** An unknown key comes back as the key itself. */
    @Override
    public String getText(String key, Serializable... arguments) {
        String pattern = key == null ? null : texts.getProperty(key);
        return pattern == null ? key : MessageFormat.format(pattern, (Object[]) arguments);
    }
}
