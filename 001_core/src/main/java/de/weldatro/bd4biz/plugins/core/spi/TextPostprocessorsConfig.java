/*
 * Builds the ordered list of text postprocessing steps that the application context exposes as a
 * bean. When postprocessing is enabled in CoreProperties, steps are found through Java's
 * ServiceLoader. The lookup uses either a PostprocessorClassLoader over an additional jar, whose
 * parent is this class's loader, or the default class path alone. The steps found are sorted by
 * their order value and logged. When postprocessing is disabled, an empty list is returned.
 */
package de.weldatro.bd4biz.plugins.core.spi;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.sherlock.postprocess.TextPostprocessStep;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.tika.utils.ExceptionUtils;
import org.apache.tika.utils.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
@Log4j2
public class TextPostprocessorsConfig {

    private final CoreProperties coreProperties;

    @Bean
    public List<TextPostprocessStep> textPostprocessSteps() {
        // Boolean.TRUE.equals treats a null flag the same as false, so an unset property disables
        // postprocessing.
        if (Boolean.TRUE.equals(coreProperties.getApplyTextPostprocess())) {
            List<TextPostprocessStep> services = new ArrayList<>();
            // The jar path is used only if it is non-null, non-blank and not the literal text
            // "null"; otherwise only class-path steps are loaded.
            if (Objects.nonNull(coreProperties.getAdditionalPostprocessorsJar()) && !StringUtils.isBlank(coreProperties.getAdditionalPostprocessorsJar()) && !coreProperties.getAdditionalPostprocessorsJar().equals("null")) {
                log.info("Loading with additional text postprocessor steps from {}", coreProperties.getAdditionalPostprocessorsJar());
                try {
                    PostprocessorClassLoader classLoader = new PostprocessorClassLoader(
                        new URL[]{new File(coreProperties.getAdditionalPostprocessorsJar()).toURI().toURL()},
                        TextPostprocessorsConfig.class.getClassLoader()
                    );
                    ServiceLoader<TextPostprocessStep> serviceLoader = ServiceLoader.load(TextPostprocessStep.class, classLoader);
                    for (TextPostprocessStep service : serviceLoader) {
                        services.add(service);
                    }
                } catch (Exception e) {
                    log.warn("Could not load additional postprocessor steps.");
                    log.debug(ExceptionUtils.getStackTrace(e));
                    ServiceLoader<TextPostprocessStep> serviceLoader = ServiceLoader.load(TextPostprocessStep.class);
                    for (TextPostprocessStep service : serviceLoader) {
                        services.add(service);
                    }
                }
            } else {
                ServiceLoader<TextPostprocessStep> serviceLoader = ServiceLoader.load(TextPostprocessStep.class);
                for (TextPostprocessStep service : serviceLoader) {
                    services.add(service);
                }
            }
            // Sorting is ascending and stable: orders 20, 5, 10 become 5, 10, 20, and equal orders
            // keep their discovery order.
            services = services.stream().sorted(Comparator.comparing(TextPostprocessStep::order)).collect(Collectors.toList());
            log.info("Loaded text postprocessor steps: {}", services.stream().map(s -> s.processorID() + "(" + s.version() + ")").collect(Collectors.toList()));
            return services;

        }
        log.info("Text postprocessor steps are disabled.");
        return Collections.emptyList();
    }
}
