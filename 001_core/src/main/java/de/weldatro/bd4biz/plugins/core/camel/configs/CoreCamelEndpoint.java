package de.weldatro.bd4biz.plugins.core.camel.configs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.spi.Metadata;
import org.apache.camel.spi.UriEndpoint;
import org.apache.camel.spi.UriPath;
import org.apache.camel.support.ScheduledPollEndpoint;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

@UriEndpoint(scheme = "coreplugin", title = "CorePlugin", syntax="coreplugin:mode")
public class CoreCamelEndpoint extends ScheduledPollEndpoint {

    @UriPath @Getter @Setter @Metadata(required = true)
    private String mode;

    @Autowired
    private BeanFactory beanFactory;

    public CoreCamelEndpoint(String uri, CoreCamelComponent component) throws UnsupportedEncodingException {
        super(uri, component);
        // the mode is the URI part after the scheme, up to the query string
        var pattern = Pattern.compile("(coreplugin://)(.[^?]*)");
        var matcher = pattern.matcher(uri);
        if(matcher.find()) {
            // Percent escapes are decoded, so "create%5Fbulk" becomes "create_bulk", the value the
            // producer compares against.
            setMode(URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8.name()));
        }
    }

    @Override
    public Producer createProducer() throws Exception {
        return (CoreCamelProducer) beanFactory.getBean("coreCamelProducer", this);
    }

    @Override
    public Consumer createConsumer(Processor processor) throws Exception {
        CoreCamelConsumer consumer = (CoreCamelConsumer) beanFactory.getBean("coreCamelConsumer", this, processor);
        // Copies the endpoint's consumer options, such as polling settings, onto the new consumer.
        configureConsumer(consumer);
        return consumer;
    }

    @Override
    public boolean isSingleton() {
        // Returning true lets Camel cache and share one endpoint per URI, so all producers for
        // that URI see the same mode.
        return true;
    }

    @Override
    public void close() {
        System.out.println("Closing Endpoint!");
    }
}
