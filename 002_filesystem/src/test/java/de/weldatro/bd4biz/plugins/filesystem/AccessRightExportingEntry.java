/*
 * Test helper: a plugin's consumer entry that enables the access-right export, as a plugin that
 * reads access rights would. It is handed to the program as an extra source, not scanned.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import de.weldatro.bd4biz.plugins.core.camel.services.ConsumerEntryHelperService;
import de.weldatro.bd4biz.plugins.filesystem.camel.entries.ConsumerEntryCamelFile;
import de.weldatro.bd4biz.plugins.filesystem.models.UserConfig;
import de.weldatro.sherlock.commons.acr.AccessRightPluginImportModel;
import de.weldatro.sherlock.commons.acr.AccessRightUserModel;

import java.util.List;

import org.springframework.context.annotation.Primary;

@Primary
class AccessRightExportingEntry extends ConsumerEntryCamelFile {

    AccessRightExportingEntry(ConsumerEntryHelperService helper, UserConfig userConfig, FilePluginProperties properties) {
        super(helper, userConfig, properties);
    }

    @Override
    protected Boolean isAccessRightExportPipeEnabled() {
        return true;
    }

    @Override
    protected AccessRightPluginImportModel accessRightExportImpl() {
        return new AccessRightPluginImportModel().setName("directory")
                .setImportedUsers(List.of(new AccessRightUserModel().setExternalId("u1").setEmail("user@example.com")));
    }
}
