/*
 * Forces the ownership cache, and with it authentication and registration, to be created at
 * startup, after the userConfig bean.
 */
package de.weldatro.bd4biz.plugins.core.startup;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@DependsOn("userConfig")
public class PluginStartupServices {
    
    private final PluginOwnershipCache pluginOwnershipCache;    
}
