/*
 * Turns one incoming file request into a list of entity-fragment messages and puts that list in
 * the Camel message body. The filename suffix picks the path: archives and mail files are unpacked
 * through the extractor service, plain files are parsed into one fragment, and anything else is
 * skipped unless forced. Unpacked content yields two outputs. Members read in place become
 * fragments in the current body. Members handed back as file references are wrapped as new file
 * requests and re-sent to the multi-file-reader route. Every read failure is logged and dumped
 * rather than thrown, so the exchange always continues with a possibly empty list.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.exceptions.InvalidFileRequestException;
import de.weldatro.bd4biz.plugins.core.camel.generators.FileRequestGenerator;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.camel.models.ExtractionResponse;
import de.weldatro.bd4biz.plugins.core.camel.models.FileReference;
import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;
import de.weldatro.bd4biz.plugins.core.camel.models.TikaResult;
import de.weldatro.bd4biz.plugins.core.camel.processors.filereaderextensions.EntityGenerator;
import de.weldatro.bd4biz.plugins.core.camel.processors.filereaderextensions.EntityPostprocess;
import de.weldatro.bd4biz.plugins.core.camel.services.FileExtractorService;
import de.weldatro.bd4biz.plugins.core.generators.FragmentGenerator;
import de.weldatro.bd4biz.plugins.core.loggers.EntityDumper;
import de.weldatro.bd4biz.plugins.core.loggers.NonReadableFileLogger;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.commons.entities.KnownCoreProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.utils.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * Lombok builds a constructor over every final field in declaration order, and Spring injects the
 * collaborators through it. The processor holds no mutable state of its own between exchanges.
 */
@Service
@AllArgsConstructor
@Log4j2
public class FileReaderProcessor implements Processor {

    /**
     * Used only by sendFileRequests to push extracted archive or mail members back through the
     * reading route.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Supplies the three suffix lists that choose the reading path, the separator that joins a
     * container backlink to a member path, and the meta-overwrite switch and folder used by
     * readFile.
     */
    private final CoreProperties coreProperties;
    private final FragmentGenerator fragmentGenerator;
    private final FileExtractorService fileExtractorService;
    private final EntityGenerator entityGenerator;
    private final EntityPostprocess entityPostprocess;

    /**
     * Receives a dump entry for each unreadable input. It also gets a scanned-count decrement for
     * every unpacked archive or mail file and for every skipped meta file, since those produce no
     * entity of their own.
     */
    private final EntityDumper entityDumper;

    /**
     * Expects the body to be a BD4BCamelMessage carrying a FileRequest. Whatever branch runs, the
     * body is replaced by a List of entity-fragment messages and the fromArchive and isFileRef
     * headers are set. Nothing here throws for unreadable content, because the read methods
     * swallow their errors.
     */
    @Override
    public void process(final Exchange exchange) {
        final Message in = exchange.getIn();
        final BD4BCamelMessage<FileRequest> message = in.getBody(BD4BCamelMessage.class);
        // A request without data still yields one placeholder fragment below, so the backlink is
        // not silently lost.
        if(Objects.nonNull(message.getData())){
            // The order of the checks decides the path when a suffix appears in several lists. For
            // example, if ".eml" were in both the mail and the plain list, "a.eml" would go to
            // readMailFile and never to readFile.
            if(checkIfArchiveSupported(message.getData().getFilename())){
                final ReadArchiveResponse archiveResponse = readArchive(message.getData(), message.getBacklink(), message.getHumanReadableBacklink(), message.getLogDetails());
                // Only members the extractor returned as parsed results land in this body. Members
                // returned as file references are re-sent separately below.
                in.setBody(archiveResponse.getEntityFragments().stream().filter(Objects::nonNull).collect(Collectors.toList()));
                in.setHeader("fromArchive", true);
                // The body and headers are set before the send. For a direct endpoint the producer
                // call blocks, so the member requests run through the reader route before this
                // exchange continues.
                sendFileRequests(archiveResponse.getFileRequests().stream().filter(Objects::nonNull).collect(Collectors.toList()), true);
            }else if(checkIfMailFileSupported(message.getData().getFilename())){
                final ReadArchiveResponse archiveResponse = readMailFile(message.getData(), message.getBacklink(), message.getHumanReadableBacklink(), message.getLogDetails());
                in.setBody(archiveResponse.getEntityFragments().stream().filter(Objects::nonNull).collect(Collectors.toList()));
                in.setHeader("fromArchive", true);
                sendFileRequests(archiveResponse.getFileRequests().stream().filter(Objects::nonNull).collect(Collectors.toList()), true);
            }else if(checkIfFileSupported(message.getData().getFilename())){
                // readFile returns null on failure or for a skipped meta file, and the filter
                // turns that into an empty list rather than a list holding null.
                in.setBody(Stream.of(readFile(message.getData(), message.getBacklink(), message.getHumanReadableBacklink(), message.getLogDetails())).filter(Objects::nonNull).collect(Collectors.toList()));
                in.setHeader("fromArchive", false);
            } else {
                // Boolean.TRUE.equals treats a null alwaysRead as false, so only an explicit true
                // forces an unlisted file through readFile.
                if(Boolean.TRUE.equals(message.getData().getAlwaysRead())){
                    in.setBody(Stream.of(readFile(message.getData(), message.getBacklink(), message.getHumanReadableBacklink(), message.getLogDetails())).filter(Objects::nonNull).collect(Collectors.toList()));
                    in.setHeader("fromArchive", false);
                }else{
                    log.trace("{} is not supported by file reader", message.getData().getFilename());
                    // These headers carry the reason and the readable location for later logging,
                    // and the empty list means no fragment is produced.
                    in.setHeader("notSupportedByFileReader", true);
                    in.setHeader("humanReadableBacklink", message.getHumanReadableBacklink());
                    in.setHeader("customLogDetails", "it is not supported by file reader");
                    in.setBody(new ArrayList<BD4BCamelMessage<EntityFragment>>());
                }
            }

        }else{
            log.warn("File request is empty for {}", message.getBacklink());

            final BD4BCamelMessage<EntityFragment> newMessage = new BD4BCamelMessage<>();
            // The fragment carries only the backlink, with both remaining arguments empty.
            final EntityFragment entityFragment = fragmentGenerator.generateEntityFragment(message.getBacklink(), "", "");
            newMessage.setData(entityFragment);

            in.setBody(Arrays.asList(newMessage));
            in.setHeader("fromArchive", false);
        }
        // Set last and unconditionally, so every path, including the unsupported and empty-data
        // ones, leaves isFileRef false.
        in.setHeader("isFileRef", false);

    }

    /**
     * Resends all files to the multi file reader
     *
     * @param fileRequests List of file requests
     */
    private void sendFileRequests(final List<BD4BCamelMessage<FileRequest>> fileRequests, final boolean fromArchive) {
        if (!fileRequests.isEmpty()) {
            producerTemplate.send("direct:multi-file-reader", outExchange -> {
                outExchange.getIn().setBody(fileRequests);
                outExchange.getIn().setHeader("isFileRef", false);
                outExchange.getIn().setHeader("fromArchive", fromArchive);
            });
        }
    }

    /**
     * Reads the archive and creates file refs for the routes
     *
     * @param request file request of the archive
     * @return entity fragments and file requests which have been created by reading the archive
     */
    private ReadArchiveResponse readArchive(FileRequest request, String backlink, String humanReadableBacklink, final String messageLogDetails) {
        log.trace("Reading archive: '{}'", humanReadableBacklink);
        InputStream inputStream = null;
        try {
            // Sources are tried in a fixed priority: the request's stream, then its file, then its
            // bytes. A request holding both a file and bytes is read from the file.
            if (Objects.nonNull(request.getInputStream())) {
                inputStream = request.getInputStream();
            } else if (Objects.nonNull(request.getFile())) {
                inputStream = new FileInputStream(request.getFile().getAbsolutePath());
            } else if (Objects.nonNull(request.getBytes())) {
                inputStream = new ByteArrayInputStream(request.getBytes());
            } else {
                log.error("{} does not contain any data in the request", request.getFilename());
                // Thrown inside the try, so the generic catch below logs and dumps it and the
                // method still returns an empty response.
                throw new InvalidFileRequestException();
            }

            // Receives the same suffix lists that process uses to choose paths, plus the separator
            // used to build member backlinks.
            final ExtractionResponse extractionResponse = fileExtractorService.extractArchive(
                    inputStream,
                    request.getFilename(),
                    backlink,
                    coreProperties.getExtensionsToInclude(),
                    coreProperties.getArchivesToInclude(),
                    coreProperties.getMailFilesToInclude(),
                    coreProperties.getArchiveRelativePathSeparator()
            );
            // Reached only after extraction succeeded. If extraction throws, the scanned count is
            // left unchanged.
            entityDumper.decreaseScanned("archive file will not read twice.");

            // Both lists are built from the container request, so every member inherits its
            // properties and backlink prefix.
            final List<BD4BCamelMessage<EntityFragment>> entityFragments = forgeEntityFragmentsFromArchiveTikaResults(extractionResponse.getTikaResults(), request, backlink, humanReadableBacklink);
            final List<BD4BCamelMessage<FileRequest>> fileRequests = forgeFileRequestsFromFileReferences(extractionResponse.getFileReferences(), request, backlink, humanReadableBacklink);
            return new ReadArchiveResponse(
                    entityFragments,
                    fileRequests
            );

        } catch (FileNotFoundException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, "Could not find archive.", messageLogDetails);
            entityDumper.dump(humanReadableBacklink, "Could not find archive.");
        } catch (ZeroByteFileException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, "File is empty.", messageLogDetails);
            entityDumper.dump(humanReadableBacklink, "File is empty.");
        } catch (IOException | TikaException | SAXException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, ExceptionUtils.getStackTrace(e), messageLogDetails);
            entityDumper.dump(humanReadableBacklink, e.getMessage());
        } catch (Exception e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, ExceptionUtils.getStackTrace(e), messageLogDetails);
            entityDumper.dump(humanReadableBacklink, e.getMessage());
        } finally {
            // Also closes a stream that the request itself supplied, so that stream cannot be read
            // again after this call.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.warn("Error closing file stream");
                }
            }
        }
        // Only reached when one of the catches ran, because the try returns on success.
        return new ReadArchiveResponse(Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Reads the mail file and creates file refs for the routes
     *
     * @param request file request of the mail file
     * @return entity fragments and file requests which have been created by reading the mail file
     */
    private ReadArchiveResponse readMailFile(FileRequest request, String backlink, String humanReadableBacklink, final String messageLogDetails) {
        log.trace("Reading mail file: '{}'", humanReadableBacklink);
        InputStream inputStream = null;
        try {
            if (Objects.nonNull(request.getInputStream())) {
                inputStream = request.getInputStream();
            } else if (Objects.nonNull(request.getFile())) {
                inputStream = new FileInputStream(request.getFile().getAbsolutePath());
            } else if (Objects.nonNull(request.getBytes())) {
                inputStream = new ByteArrayInputStream(request.getBytes());
            } else {
                log.error("{} does not contain any data in the request", request.getFilename());
                throw new InvalidFileRequestException();
            }

            final ExtractionResponse extractionResponse = fileExtractorService.extractMailFile(
                    inputStream,
                    fileExtractorService.getMailType(request.getFilename()),
                    backlink,
                    coreProperties.getExtensionsToInclude(),
                    coreProperties.getArchivesToInclude(),
                    coreProperties.getMailFilesToInclude(),
                    coreProperties.getArchiveRelativePathSeparator()
            );
            // Like the archive case, this decrement happens only on successful extraction.
            entityDumper.decreaseScanned("email file will not read twice.");

            final List<BD4BCamelMessage<EntityFragment>> entityFragments = forgeEntityFragmentsFromArchiveTikaResults(extractionResponse.getTikaResults(), request, backlink, humanReadableBacklink);
            final List<BD4BCamelMessage<FileRequest>> fileRequests = forgeFileRequestsFromFileReferences(extractionResponse.getFileReferences(), request, backlink, humanReadableBacklink);
            return new ReadArchiveResponse(
                    entityFragments,
                    fileRequests
            );

        } catch (FileNotFoundException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, "Could not find mail file.", messageLogDetails);
            entityDumper.dump(humanReadableBacklink, "Could not find mail file.");
        } catch (ZeroByteFileException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, "File is empty", messageLogDetails);
            entityDumper.dump(humanReadableBacklink, "File is empty.");
        } catch (IOException | TikaException | SAXException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, ExceptionUtils.getStackTrace(e), messageLogDetails);
            entityDumper.dump(humanReadableBacklink, e.getMessage());
        } catch (Exception e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, ExceptionUtils.getStackTrace(e), messageLogDetails);
            entityDumper.dump(humanReadableBacklink, e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.warn("Error closing file stream");
                }
            }
        }
        // Only reached after a caught exception.
        return new ReadArchiveResponse(Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Forges file requests for a list of file references from an archive
     *
     * @param originalRequest          original request of the archive
     * @param backlink              backlink of the archive
     * @param humanReadableBacklink human-readable backlink of the archive
     * @return Updated camel messages
     */
    private List<BD4BCamelMessage<FileRequest>> forgeFileRequestsFromFileReferences(final List<FileReference> fileReferences, final FileRequest originalRequest, final String backlink, final String humanReadableBacklink) {
        return fileReferences.stream().map(fileReference -> {
            final BD4BCamelMessage<FileRequest> newMessage = new BD4BCamelMessage<>();

            // For example, backlink "/in/a.zip", separator "#" and relative path "docs/b.pdf" give
            // "/in/a.zip#docs/b.pdf". The readable backlink below is built the same way.
            final String relativeBacklink = Objects.nonNull(fileReference.getRelativePath())
                    ? backlink + coreProperties.getArchiveRelativePathSeparator() + fileReference.getRelativePath()
                    : backlink;
            final String relativeHumanReadableBacklink = Objects.nonNull(fileReference.getRelativePath())
                    ? humanReadableBacklink + coreProperties.getArchiveRelativePathSeparator() + fileReference.getRelativePath()
                    : humanReadableBacklink;

            // The member request starts from the extracted file and then takes the container's
            // properties, as its own copy that the member's flags below are added to, and hidden
            // properties.
            final FileRequest fileRequest = FileRequestGenerator.fromFile(fileReference.getFile());
            fileRequest.setProperties(new HashMap<>(originalRequest.getProperties()));
            fileRequest.setHiddenProperties(originalRequest.getHiddenProperties());

            // Carry over the is_Attachment flag from the metadata
            if(Objects.nonNull(fileReference.getMetadata().get(KnownCoreProperties.IS_ATTACHMENT.getProperty()))) {
                // Boolean.valueOf yields true only for "true" in any letter case, so "yes" becomes
                // false.
                fileRequest.getProperties().put(KnownCoreProperties.IS_ATTACHMENT.getProperty(), Boolean.valueOf(fileReference.getMetadata().get(KnownCoreProperties.IS_ATTACHMENT.getProperty())));
            }
            // Carry over the INGESTED_FROM_ARCHIVE flag from the metadata
            if(Objects.nonNull(fileReference.getMetadata().get(KnownCoreProperties.INGESTED_FROM_ARCHIVE.getProperty()))) {
                fileRequest.getProperties().put(KnownCoreProperties.INGESTED_FROM_ARCHIVE.getProperty(), Boolean.valueOf(fileReference.getMetadata().get(KnownCoreProperties.INGESTED_FROM_ARCHIVE.getProperty())));
            }

            newMessage.setData(fileRequest);
            newMessage.setBacklink(relativeBacklink);
            newMessage.setHumanReadableBacklink(relativeHumanReadableBacklink);

            // Both conditions must hold. Only then does the member keep the container's modify
            // date and the same no-overwrite flag, so later stages see the date as fixed.
            if(Boolean.TRUE.equals(originalRequest.getDoNotOverwriteModifyDate()) && Objects.nonNull(originalRequest.getModifyDate())) {
                fileRequest.setModifyDate(originalRequest.getModifyDate());
                fileRequest.setDoNotOverwriteModifyDate(true);
            }

            // Read after the possible override, so lastModified is the container's date when it
            // was kept. Otherwise it is whatever FileRequestGenerator set.
            newMessage.setLastModified(fileRequest.getModifyDate());

            return newMessage;
        }).collect(Collectors.toList());
    }

    /**
     * Forges entity fragments from a list of tika results
     *
     * @param tikaResults           tika results
     * @param request               original request of the archive
     * @param backlink              backlink of the archive
     * @param humanReadableBacklink human-readable backlink of the archive
     * @return Updated camel messages
     */
    private List<BD4BCamelMessage<EntityFragment>> forgeEntityFragmentsFromArchiveTikaResults(final List<TikaResult> tikaResults, final FileRequest request, final String backlink, final String humanReadableBacklink) {
        return tikaResults.stream().map(tikaResult -> {
            final BD4BCamelMessage<EntityFragment> newMessage = new BD4BCamelMessage<>();

            final String relativeBacklink = Objects.nonNull(tikaResult.getRelativePath())
                    ? backlink + coreProperties.getArchiveRelativePathSeparator() + tikaResult.getRelativePath()
                    : backlink;
            final String relativeHumanReadableBacklink = Objects.nonNull(tikaResult.getRelativePath())
                    ? humanReadableBacklink + coreProperties.getArchiveRelativePathSeparator() + tikaResult.getRelativePath()
                    : humanReadableBacklink;

            // A member with no filename of its own falls back to the container's filename, and a
            // missing size becomes 0. The container's filename, dates and the composed backlink
            // are always passed as well.
            final EntityFragment entityFragment = entityGenerator.readTikaResult(
                    tikaResult,
                    relativeBacklink,
                    Objects.nonNull(tikaResult.getFilename()) ? tikaResult.getFilename() : request.getFilename(),
                    request.getFilename(),
                    request.getModifyDate(),
                    request.getCreationDate(),
                    Objects.nonNull(tikaResult.getFileSize()) ? tikaResult.getFileSize().longValue() : 0L
            );
            // Container properties are applied after the fragment is built, so every member of one
            // archive carries the same request-level properties.
            request.getProperties().forEach(entityFragment::setProperty);
            request.getHiddenProperties().forEach(entityFragment::setHiddenProperty);
            // Only an explicit true marks the member as encrypted. Null or false leave the
            // property unset.
            if(Boolean.TRUE.equals(tikaResult.getIsEncrypted())){
                entityFragment.setProperty(KnownCoreProperties.IS_ENCRYPTED.getProperty(), true);
            }
            // Adds the container's date only when it is protected from overwriting and present.
            if(Boolean.TRUE.equals(request.getDoNotOverwriteModifyDate()) && Objects.nonNull(request.getModifyDate())) {
                entityFragment.addModifyDate(request.getModifyDate());
            }

            newMessage.setData(entityFragment);
            newMessage.setBacklink(relativeBacklink);
            newMessage.setHumanReadableBacklink(relativeHumanReadableBacklink);
            newMessage.setLastModified(entityFragment.getModifyDate());
            // The size is the text's byte length in the platform default charset, so "héllo"
            // counts 6 under UTF-8. Null text counts as 0.
            newMessage.setPlainSize(Objects.nonNull(entityFragment.getText()) ? entityFragment.getText().getBytes().length : 0L);

            return newMessage;
        }).collect(Collectors.toList());
    }

    /**
     * Reads a file, extracts its content with tika and generates an entity fragment out of the extracted content
     *
     * @param request               file request containing the file that should be read
     * @param backlink              backlink of the file
     * @param humanReadableBacklink human-readable backlink of the file
     * @return single camel message containing an entity fragment
     */
    private BD4BCamelMessage<EntityFragment> readFile(FileRequest request, String backlink, String humanReadableBacklink, final String messageLogDetails) {
        // Only the backlink is lowercased, so the configured folder matches only if written in
        // lowercase. With folder "meta", "/Data/META/x.json" becomes "/data/meta/x.json", which
        // contains "/meta/", so the file is skipped.
        if(coreProperties.getMetaOverwrite() && backlink.toLowerCase().contains(File.separator + coreProperties.getMetaOverwriteFolder() + File.separator)){
            entityDumper.decreaseScanned("meta file itself will not be ingested.");
            return null;
        }
        final BD4BCamelMessage<EntityFragment> newMessage = new BD4BCamelMessage<>();
        log.trace("Reading content: '{}'", humanReadableBacklink);

        InputStream inputStream = null;
        try {
            if (Objects.nonNull(request.getInputStream())) {
                inputStream = request.getInputStream();
            } else if (Objects.nonNull(request.getFile())) {
                inputStream = new FileInputStream(request.getFile().getAbsolutePath());
            } else if (Objects.nonNull(request.getBytes())) {
                inputStream = new ByteArrayInputStream(request.getBytes());
            } else {
                log.error("{} does not contain any data in the request", request.getFilename());
                throw new InvalidFileRequestException();
            }

            // The declared size from the request is passed along with the filename.
            final TikaResult tikaResult = fileExtractorService.extractContent(inputStream, null, request.getFilename(), request.getFileSize());
            final EntityFragment entityFragment = entityGenerator.generateEntity(backlink, tikaResult, request);
            request.getProperties().forEach(entityFragment::setProperty);
            request.getHiddenProperties().forEach(entityFragment::setHiddenProperty);

            // Runs after the request properties are applied and before the encrypted flag and
            // modify date, so the post-processing sees request properties but not those two later
            // changes.
            entityPostprocess.postprocess(entityFragment, backlink);

            if (Boolean.TRUE.equals(tikaResult.getIsEncrypted())) {
                entityFragment.setProperty("encrypted", true);
            }
            if (Boolean.TRUE.equals(request.getDoNotOverwriteModifyDate()) && Objects.nonNull(request.getModifyDate())) {
                entityFragment.addModifyDate(request.getModifyDate());
            }
            newMessage.setData(entityFragment);
            newMessage.setLastModified(entityFragment.getModifyDate());
            // Taken from the generated fragment rather than the parameter, so the message follows
            // whatever backlink generateEntity assigned.
            newMessage.setBacklink(entityFragment.getBacklink());
            newMessage.setHumanReadableBacklink(humanReadableBacklink);
            // Counted the same way as for archive members: default-charset bytes of the text, or 0
            // when the text is null.
            newMessage.setPlainSize(Objects.nonNull(entityFragment.getText()) ? entityFragment.getText().getBytes().length : 0L);

        } catch (FileNotFoundException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, "Could not find file", messageLogDetails);
            entityDumper.dump(humanReadableBacklink, "could not find file.");
            return null;
        } catch (ZeroByteFileException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, "File is empty", messageLogDetails);
            entityDumper.dump(humanReadableBacklink, "file is empty.");
            return null;
        } catch (IOException | TikaException | SAXException e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, ExceptionUtils.getStackTrace(e), messageLogDetails);
            entityDumper.dump(humanReadableBacklink, e.getMessage());
            return null;
        } catch (Exception e) {
            NonReadableFileLogger.logFile(humanReadableBacklink, ExceptionUtils.getStackTrace(e), messageLogDetails);
            entityDumper.dump(humanReadableBacklink, e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.warn("Error closing file stream");
                }
            }
        }
        // Reached only when no exception occurred. A null source never reaches this point, because
        // it throws first.
        return newMessage;

    }

    /**
     * The filename is lowercased but the configured suffixes are not, so only lowercase entries
     * can match. For example, "Report.PDF" matches ".pdf" but never ".PDF". A null filename throws
     * here.
     */
    private boolean checkIfFileSupported(final String filename) {
        return coreProperties.getExtensionsToInclude().stream().anyMatch(filename.toLowerCase()::endsWith);
    }

    private boolean checkIfArchiveSupported(final String filename) {
        return coreProperties.getArchivesToInclude().stream().anyMatch(filename.toLowerCase()::endsWith);
    }

    private boolean checkIfMailFileSupported(final String filename) {
        return coreProperties.getMailFilesToInclude().stream().anyMatch(filename.toLowerCase()::endsWith);
    }

    /**
     * Pairs the fragments read in place with the member requests to re-send. Lombok generates the
     * getters and all-args constructor, and the fields are final.
     */
    @Value
    private class ReadArchiveResponse{
        List<BD4BCamelMessage<EntityFragment>> entityFragments;
        List<BD4BCamelMessage<FileRequest>> fileRequests;
    }

}
