/*
 * Declares the calls a plugin uses to talk to the data platform: authenticate, register and
 * terminate the plugin, push one or many entity fragments, delete entities by exact backlink or by
 * backlink prefix, export access rights, and stream meta entities back to the caller. Every
 * operation reports failure through the same family of exceptions. These separate connection
 * problems, rejected credentials, rejected content and unexpected platform responses, so callers
 * can handle all calls the same way.
 */
package de.weldatro.bd4biz.plugins.core.client;

import de.weldatro.bd4biz.plugins.core.client.exceptions.HttpClientConnectionException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.NotAcceptedFromPlatformException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.PlatformCredentialsWrongException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.UnknownPlatformResponseException;
import de.weldatro.sherlock.commons.acr.AccessRightPluginImportModel;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.commons.entities.MetaEntity;
import de.weldatro.sherlock.commons.plugin.PluginOwnershipModel;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.function.Consumer;

public interface BD4BLoadClient {

    void authenticate() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException;

    void pushEntityFragment(EntityFragment entityFragment) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException;

    /**
     * Batch form of pushEntityFragment, taking a list of fragments in one call.
     */
    void pushEntityFragmentBulk(List<EntityFragment> entityFragments) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException;

    void deleteEntityBulk(List<String> backlinks) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException;

    /**
     * Takes backlink prefixes rather than complete backlinks, unlike deleteEntityBulk.
     */
    void deleteEntitiesByBacklinksStartWith(List<String> backlinksStartWith) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException;

    /**
     * Results arrive through callbacks rather than a return value: each meta entity goes to
     * consumer, a failure goes to errorConsumer and the end of the stream goes to
     * completeConsumer.
     */
    void readMetasSync(Consumer<MetaEntity> consumer, Consumer<Throwable> errorConsumer, Runnable completeConsumer) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException;

    PluginOwnershipModel registerPlugin() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException;

    void terminatePlugin(int status) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException;
    
    void exportAccessRights(AccessRightPluginImportModel acrImport) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException;
    
}
