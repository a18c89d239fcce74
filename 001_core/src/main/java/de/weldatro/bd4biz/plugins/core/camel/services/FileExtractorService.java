/*
 * Extracts text and metadata from single files, from .msg and .eml mails and from zip archives,
 * using Tika for content and simplejavamail for mails. It also walks through mails and archives
 * nested inside each other. extractMailFile and extractArchive each keep an explicit stack of
 * pending items and call one another when a mail attachment is an archive or an archive holds a
 * mail. When one calls the other, it prefixes each returned relative path with its own path.
 * Archives are unzipped into UUID-named subfolders of the temp folder from TempFolderManager. Mail
 * bodies and mail attachments become TikaResults, while other files found in archives are returned
 * unparsed as FileReferences. Unreadable items are reported to NonReadableFileLogger so the
 * remaining items can still be processed.
 */
package de.weldatro.bd4biz.plugins.core.camel.services;

import de.weldatro.bd4biz.plugins.core.camel.models.ExtractionResponse;
import de.weldatro.bd4biz.plugins.core.camel.models.FileReference;
import de.weldatro.bd4biz.plugins.core.camel.models.TikaResult;
import de.weldatro.bd4biz.plugins.core.loggers.NonReadableFileLogger;
import de.weldatro.bd4biz.plugins.core.services.TempFolderManager;
import de.weldatro.sherlock.commons.entities.KnownCoreProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FileUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.utils.ExceptionUtils;
import org.simplejavamail.api.email.AttachmentResource;
import org.simplejavamail.api.email.Email;
import org.simplejavamail.api.email.Recipient;
import org.simplejavamail.converter.EmailConverter;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * Holds no per-call state: each extraction call builds its own parser, handler and context, and
 * shares only the Tika configuration and the temp folder manager.
 */
@Service
@Log4j2
public class FileExtractorService {

    /**
     * Loaded once from the classpath resource /tika-config.xml and passed to every
     * AutoDetectParser built in extractContent.
     */
    private final TikaConfig tikaConfig;
    /**
     * Supplies the base folder under which extractArchive creates a fresh UUID-named subfolder for
     * each archive it unpacks.
     */
    private final TempFolderManager tempFolderManager;

    public FileExtractorService(TempFolderManager tempFolderManager) throws TikaException, IOException, SAXException {
        this.tikaConfig = new TikaConfig(getClass().getResource("/tika-config.xml"));
        this.tempFolderManager = tempFolderManager;
    }

    /**
     * Extract the text from an InputStream
     */
    public TikaResult extractContent(InputStream inputStream) throws TikaException, SAXException, IOException {
        // The resulting TikaResult carries null for relative path, filename and file size.
        return extractContent(inputStream, null, null, null);
    }

    /**
     * Detects the type, parses the stream with OCR switched off and returns the body text plus
     * Tika metadata. The stream is not closed here, so the caller stays responsible for it.
     * Exceptions other than encryption propagate to the caller.
     */
    public TikaResult extractContent(InputStream inputStream, String relativePath, String filename, Long fileSize) throws TikaException, SAXException, IOException {
        TesseractOCRConfig ocrConfig = new TesseractOCRConfig();
        // With OCR skipped, text that exists only inside images or scanned pages is not extracted.
        ocrConfig.setSkipOcr(true); // Disable OCR
        ParseContext context = new ParseContext();
        context.set(TesseractOCRConfig.class, ocrConfig);

        // A limit of -1 disables the handler's default write limit, so the whole body is buffered
        // in memory however large the document is.
        BodyContentHandler bodyContentHandler = new BodyContentHandler(-1);
        Metadata metadata = new Metadata();
        Parser autoDetectParser = new AutoDetectParser(tikaConfig);
        String body = null;
        boolean isEncrypted = false;
        try {
            log.trace("Reading file '{}' from relative path '{}'", filename, relativePath);
            // The buffered wrapper gives content-type detection a stream that supports mark and
            // reset.
            autoDetectParser.parse(new BufferedInputStream(inputStream), bodyContentHandler, metadata, context);
            body = bodyContentHandler.toString();
        } catch (EncryptedDocumentException e) {
            log.debug("Encrypted: '{}'", filename);
            isEncrypted = true;
        }
        // fileSize may be null when the size is unknown, as for mail attachments.
        return new TikaResult(body, metadata).setIsEncrypted(isEncrypted).setRelativePath(relativePath).setFilename(filename).setFileSize(fileSize);
    }

    public TikaResult extractContent(File file) throws TikaException, SAXException, IOException {
        // Same as the two-argument overload, with a null relative path.
        return extractContent(file, null);
    }

    /**
     * Passes the file's name and byte length along with its stream, and closes the stream in
     * finally. A failure to close is only logged, so it cannot replace the result or an exception
     * already in flight.
     */
    public TikaResult extractContent(File file, String relativePath) throws TikaException, SAXException, IOException {
        InputStream inputStream = null;
        try {
            inputStream = Files.newInputStream(Paths.get(file.getAbsolutePath()));
            return extractContent(inputStream, relativePath, file.getName(), file.length());
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    log.warn("Error closing file stream");
                }
            }
        }
    }

    /**
     * NONE makes readMailFile return null, which the mail walk then reports as unreadable.
     */
    public enum MailFileType {
        MSG,
        EML,
        NONE
    }

    /**
     * Matches suffixes case-insensitively, and a null name yields NONE. For example, "Report.MSG"
     * gives MSG and "mail.eml.zip" gives NONE.
     */
    public MailFileType getMailType(String filename) {
        if (Objects.nonNull(filename) && filename.toLowerCase().endsWith(".msg")) {
            return MailFileType.MSG;
        }
        else if (Objects.nonNull(filename) && filename.toLowerCase().endsWith(".eml")) {
            return MailFileType.EML;
        }
        return MailFileType.NONE;
    }

    /**
     * Extract a mail file contents
     */
    public ExtractionResponse extractMailFile(File file, MailFileType mailFileType, String primaryBacklink, List<String> supportedFiles, List<String> supportedArchives, List<String> supportedMailFiles, String relativePathSeparator) throws TikaException, SAXException, IOException {
        // Opens the file and delegates to the stream overload, closing the stream in finally
        // whatever the outcome.
        InputStream inputStream = null;
        try {
            inputStream = Files.newInputStream(Paths.get(file.getAbsolutePath()));
            return extractMailFile(inputStream, mailFileType, primaryBacklink, supportedFiles, supportedArchives, supportedMailFiles, relativePathSeparator);
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    log.warn("Error closing file stream");
                }
            }
        }
    }

    /**
     * Walks the mail and its nested mails depth first and returns one TikaResult per readable
     * mail, holding its plain text and header metadata. Each named attachment is routed by suffix:
     * archives go to extractArchive, mails are parsed and pushed, and anything else is parsed by
     * Tika. The top mail has a null relative path, and nested items carry paths built with
     * relativePathSeparator.
     */
    public ExtractionResponse extractMailFile(InputStream inputStream, MailFileType mailFileType, String primaryBacklink, List<String> supportedFiles, List<String> supportedArchives, List<String> supportedMailFiles, String relativePathSeparator) throws TikaException, SAXException, IOException {
        List<TikaResult> tikaResults = new ArrayList<>();
        List<FileReference> fileReferences = new ArrayList<>();
        // A stack replaces recursion, so the most recently found nested mail is handled next.
        Stack<MailFileDetails> mails = new Stack<>();
        // read this main mail
        mails.push(new MailFileDetails(readMailFile(inputStream, mailFileType), null));

        // loop through all the nested mails
        while (!mails.isEmpty()) {
            // With "/" as the separator, a mail attached to an attached mail carries a path like
            // "a.msg/b.eml".
            MailFileDetails mailFileDetails = mails.pop();
            // readMailFile returns null for a parse failure or a NONE type; such a mail is logged
            // in the else branch instead of throwing.
            if (Objects.nonNull(mailFileDetails.getEmail())) {
                log.trace("Extracting mail from: '{}' - '{}'", primaryBacklink, mailFileDetails.getRelativePath());
                Email email = mailFileDetails.getEmail();
                Metadata metadata = new Metadata();
                metadata.add("dc:title", email.getSubject());
                metadata.add(KnownCoreProperties.ENTITY_CATEGORY.getProperty(), "mail");
                // The set removes duplicate addresses across sender, To, Cc and Bcc, so an address
                // in both From and Cc appears once in EMAILS. Its order is not defined.
                Set<String> allEmails = new HashSet<>();
                if (email.getFromRecipient() != null) {
                    metadata.add(KnownCoreProperties.MAIL_SENDER.getProperty(), email.getFromRecipient().getAddress());
                    metadata.add("mail_sender_name", email.getFromRecipient().getName());
                    allEmails.add(email.getFromRecipient().getAddress());
                }
                // Each recipient field is added only when its list is non-empty, joined with "; ".
                // Unlike EMAILS, these fields keep duplicates.
                if (!email.getRecipients().isEmpty()) {
                    allEmails.addAll(email.getRecipients().stream().map(Recipient::getAddress).collect(Collectors.toList()));
                    metadata.add(KnownCoreProperties.MAIL_RECIPIENTS.getProperty(), email.getRecipients().stream().map(Recipient::getAddress).collect(Collectors.joining("; ")));
                }
                if (!email.getCcRecipients().isEmpty()) {
                    allEmails.addAll(email.getCcRecipients().stream().map(Recipient::getAddress).collect(Collectors.toList()));
                    metadata.add(KnownCoreProperties.MAIL_CC_RECIPIENTS.getProperty(), email.getCcRecipients().stream().map(Recipient::getAddress).collect(Collectors.joining("; ")));
                }
                if (!email.getBccRecipients().isEmpty()) {
                    allEmails.addAll(email.getBccRecipients().stream().map(Recipient::getAddress).collect(Collectors.toList()));
                    metadata.add(KnownCoreProperties.MAIL_BCC_RECIPIENTS.getProperty(), email.getBccRecipients().stream().map(Recipient::getAddress).collect(Collectors.joining("; ")));
                }
                if (email.getSentDate() != null) {
                    // The sent date is stored as epoch milliseconds in string form.
                    metadata.add(KnownCoreProperties.MAIL_SENT_DATE.getProperty(), String.valueOf(email.getSentDate().toInstant().toEpochMilli()));
                }
                // EMAILS is added for every readable mail, as an empty string when there is no
                // sender and no recipients.
                metadata.add(KnownCoreProperties.EMAILS.getProperty(), String.join("; ", allEmails));
                // The top mail's result keeps a null relative path, which the attachment marking
                // after the loop uses to leave it unmarked.
                tikaResults.add(new TikaResult(email.getPlainText(), metadata).setRelativePath(mailFileDetails.getRelativePath()));
                for (AttachmentResource attachmentResource : email.getAttachments()) {
                    // Attachments without a name are skipped entirely, since both suffix routing
                    // and the relative path need the name.
                    if (Objects.nonNull(attachmentResource.getName())) {
                        // add relative path
                        String relativePath = (mailFileDetails.getRelativePath() != null ? mailFileDetails.getRelativePath() + relativePathSeparator : "") + attachmentResource.getName();
                        // read attachment
                        InputStream subInputStream = null;
                        try {
                            // Closed in the finally below after whichever branch consumes it.
                            subInputStream = attachmentResource.getDataSourceInputStream();
                            // check if this is an archive
                            if (supportedArchives.stream().anyMatch(attachmentResource.getName().toLowerCase()::endsWith)) {
                                // extractArchive returns paths relative to the archive's own root,
                                // so they are rebased to this attachment's path on the next two
                                // lines.
                                ExtractionResponse archiveExtraction = extractArchive(subInputStream, attachmentResource.getName(), primaryBacklink + relativePath, supportedFiles, supportedArchives, supportedMailFiles, relativePathSeparator);
                                // With "/" as separator, attachment "docs.zip" and inner path
                                // "a/b.txt" give "docs.zip/a/b.txt". The archive's own
                                // placeholder, whose path is null, becomes just "docs.zip".
                                archiveExtraction.getFileReferences().forEach(af -> af.setRelativePath(relativePath + (af.getRelativePath() != null ? relativePathSeparator + af.getRelativePath() : "")));
                                archiveExtraction.getTikaResults().forEach(af -> af.setRelativePath(relativePath + (af.getRelativePath() != null ? relativePathSeparator + af.getRelativePath() : "")));
                                tikaResults.addAll(archiveExtraction.getTikaResults());
                                fileReferences.addAll(archiveExtraction.getFileReferences());
                            }
                            // check if this is another mail
                            else if (supportedMailFiles.stream().anyMatch(attachmentResource.getName().toLowerCase()::endsWith)) {
                                // The nested mail is parsed now, while the attachment stream is
                                // still open, but its attachments are handled only when it is
                                // popped. The type comes from the name, so a supported mail suffix
                                // other than .msg or .eml gives NONE and is logged as unreadable.
                                mails.push(new MailFileDetails(readMailFile(subInputStream, getMailType(attachmentResource.getName())), relativePath));
                            }
                            // not a sub-file like archive or mail, try to read this.
                            else {
                                try {
                                    // An attachment's size is unknown here, so fileSize is passed
                                    // as null.
                                    tikaResults.add(extractContent(subInputStream, relativePath, attachmentResource.getName(), null));
                                }
                                catch (ZeroByteFileException e) {
                                    NonReadableFileLogger.logFile(primaryBacklink + relativePathSeparator + relativePath, "File of mail is empty");
                                }
                                catch (IOException | TikaException | SAXException e) {
                                    NonReadableFileLogger.logFile(primaryBacklink + relativePathSeparator + relativePath, ExceptionUtils.getStackTrace(e));
                                }
                                catch (Exception e) {
                                    NonReadableFileLogger.logFile(primaryBacklink + relativePathSeparator + relativePath, ExceptionUtils.getStackTrace(e));
                                }
                            }
                        }
                        finally {
                            if (subInputStream != null) {
                                try {
                                    subInputStream.close();
                                }
                                catch (IOException e) {
                                    log.warn("Error closing file stream");
                                }
                            }
                        }
                    }
                }
            }
            else {
                // For the top mail the logged path is the bare backlink; nested mails append their
                // relative path after the separator.
                NonReadableFileLogger.logFile(primaryBacklink + (mailFileDetails.getRelativePath() != null ? relativePathSeparator + mailFileDetails.getRelativePath() : ""), "Could not read mail file");
            }
        }
        // set attachment metadata, but not on the main mail itself: the result without a relative path
        tikaResults.stream().filter(tikaResult -> tikaResult.getRelativePath() != null).forEach(tikaResult -> tikaResult.getMetaData().add(KnownCoreProperties.IS_ATTACHMENT.getProperty(), "true"));
        // Every file reference here comes from an archive inside an attachment, so all of them are
        // marked without the null-path filter used for results.
        fileReferences.forEach(fileReference -> fileReference.addMetadata(KnownCoreProperties.IS_ATTACHMENT.getProperty(), "true"));

        return new ExtractionResponse(tikaResults, fileReferences);
    }

    /**
     * Extract a file archive into a temporary folder
     */
    public ExtractionResponse extractArchive(InputStream inputStream, String filename, String primaryBacklink, List<String> supportedFiles, List<String> supportedArchives, List<String> supportedMailFiles, String relativePathSeparator) throws TikaException, IOException, SAXException {
        // get the temporary folder to extract to
        Path tempFolder;
        try {
            // If no temp folder can be obtained, the caller gets empty lists for this archive and
            // only a warning is logged.
            tempFolder = tempFolderManager.getTempFolder();
        }
        catch (IOException e) {
            log.warn("Could not create temporary folder for archive extraction");
            log.debug(ExceptionUtils.getStackTrace(e));
            return new ExtractionResponse(Collections.emptyList(), Collections.emptyList());
        }

        List<TikaResult> tikaResults = new ArrayList<>();
        List<FileReference> fileReferences = new ArrayList<>();
        // Gathers every handled suffix so the iterator below returns only files of those kinds;
        // any other archive entry is ignored.
        List<String> extensions = new ArrayList<>();
        extensions.addAll(supportedFiles);
        extensions.addAll(supportedArchives);
        extensions.addAll(supportedMailFiles);
        // remove the dots for the file extensions
        extensions = extensions.stream().map(e -> e.replaceAll("\\.", "")).collect(Collectors.toList());

        // Each nested zip is unpacked into its own UUID folder and pushed here, so archives are
        // processed iteratively rather than recursively.
        Stack<ArchiveDetails> archives = new Stack<>();
        // Runs outside the try below, so an IOException while unzipping the top archive propagates
        // to the caller.
        archives.push(extractArchiveToTarget(inputStream, tempFolder.resolve(UUID.randomUUID().toString()), filename, null));
        try {
            while (!archives.isEmpty()) {
                ArchiveDetails archiveDetails = archives.pop();
                log.trace("Extracting archive from: '{}' - '{}'", primaryBacklink, archiveDetails.getRelativePath());
                Iterator<File> fileIterator = FileUtils.iterateFiles(archiveDetails.getPath().toFile(), extensions.toArray(new String[0]), true);
                // add Tika result with no content, but with filename for this archive
                tikaResults.add(new TikaResult(null, new Metadata()).setFilename(archiveDetails.getFilename()).setRelativePath(archiveDetails.getRelativePath()));
                while (fileIterator.hasNext()) {
                    File file = fileIterator.next();
                    // The inner path drops the extraction folder's name elements: folder /tmp/t/u
                    // and file /tmp/t/u/a/b.pdf give "a/b.pdf". With "/" as separator this becomes
                    // "x.zip/a/b.pdf" under an archive whose path is "x.zip".
                    if (file.isFile()) {
                        // get the relative path
                        String relativePath = (archiveDetails.getRelativePath() != null ? archiveDetails.getRelativePath() + relativePathSeparator : "") + Paths.get(file.getAbsolutePath()).subpath(archiveDetails.getPath().getNameCount(), Paths.get(file.getAbsolutePath()).getNameCount());
                        // check if this is a file archive
                        if (supportedArchives.stream().anyMatch(file.getName().toLowerCase()::endsWith)) {
                            try {
                                // The nested archive is unpacked right away into a new UUID
                                // folder. unArchive closes the stream it was given, and an open or
                                // unzip failure only skips this entry.
                                archives.push(extractArchiveToTarget(Files.newInputStream(Paths.get(file.getAbsolutePath())), tempFolder.resolve(UUID.randomUUID().toString()), file.getName(), relativePath));
                            }
                            catch (IOException e) {
                                log.debug("Could not extract nested archive '{}'", file.getName());
                            }
                        }
                        // check if this is a mail file
                        else if (supportedMailFiles.stream().anyMatch(file.getName().toLowerCase()::endsWith)) {
                            // An exception from parsing this mail reaches the outer catch, ending
                            // the walk for the remaining entries and archives.
                            ExtractionResponse mailExtraction = extractMailFile(file, getMailType(file.getName()), primaryBacklink, supportedFiles, supportedArchives, supportedMailFiles, relativePathSeparator);
                            // The mail's own result, which has a null path, takes the file's path
                            // inside the archive, and its attachments are nested below that path.
                            mailExtraction.getFileReferences().forEach(mf -> mf.setRelativePath(relativePath + (mf.getRelativePath() != null ? relativePathSeparator + mf.getRelativePath() : "")));
                            mailExtraction.getTikaResults().forEach(mf -> mf.setRelativePath(relativePath + (mf.getRelativePath() != null ? relativePathSeparator + mf.getRelativePath() : "")));
                            tikaResults.addAll(mailExtraction.getTikaResults());
                            fileReferences.addAll(mailExtraction.getFileReferences());
                        }
                        else {
                            // Plain files are not parsed here: the reference points at the
                            // extracted copy inside the temp folder.
                            fileReferences.add(new FileReference(file, relativePath));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Results gathered before the failure are still returned and marked; the error is
            // logged against the backlink.
            NonReadableFileLogger.logFile(primaryBacklink, ExceptionUtils.getStackTrace(e));
        }
        // mark everything as ingested from an archive
        tikaResults.forEach(tikaResult -> tikaResult.getMetaData().add(KnownCoreProperties.INGESTED_FROM_ARCHIVE.getProperty(), "true"));
        // Every result and reference from this archive, including ones from nested mails, gets the
        // archive flag.
        fileReferences.forEach(fileReference -> fileReference.addMetadata(KnownCoreProperties.INGESTED_FROM_ARCHIVE.getProperty(), "true"));

        return new ExtractionResponse(tikaResults, fileReferences);
    }

    /**
     * Creates the target folder, unzips into it and pairs the folder with the archive's name and
     * relative path for later traversal.
     */
    private ArchiveDetails extractArchiveToTarget(InputStream inputStream, Path targetFolder, String filename, String relativeFolders) throws IOException {
        log.debug("Extracting: '{}' to: '{}'", filename, targetFolder);

        // create the target folder
        Files.createDirectories(targetFolder);

        // un-archive the contents to the temporary folder
        unArchive(inputStream, targetFolder);

        return new ArchiveDetails(targetFolder, filename, relativeFolders);
    }

    /**
     * Extract an archived zip file
     */
    private void unArchive(File file, Path targetFolder) throws IOException {
        // Resolves the file's absolute path and delegates to the Path overload.
        Path filePath = Paths.get(file.getAbsolutePath());
        unArchive(filePath, targetFolder);
    }

    private void unArchive(Path filePath, Path targetFolder) throws IOException {
        // Opens a stream that the InputStream overload closes when it finishes.
        unArchive(Files.newInputStream(Paths.get(filePath.toFile().getAbsolutePath())), targetFolder);
    }

    /**
     * Reads the stream in zip format and writes every non-directory entry under targetFolder,
     * creating parent folders as needed. The given stream is closed in finally even if extraction
     * fails.
     */
    private void unArchive(InputStream inputStream, Path targetFolder) throws IOException {
        try {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    String entryName = entry.getName();
                    // normalize removes ".." segments, so an entry "../x" under /t/u resolves to
                    // /t/x, which the prefix check below rejects.
                    Path entryPath = targetFolder.resolve(entryName).normalize();

                    // skip entries that would be written outside the target folder
                    if (!entryPath.startsWith(targetFolder.normalize())) {
                        log.warn("Skipping archive entry outside of target folder: '{}'", entryName);
                        continue;
                    }

                    // Create parent directories if they don't exist
                    Files.createDirectories(entryPath.getParent());

                    // Extract the file
                    try (FileOutputStream fileOutputStream = new FileOutputStream(entryPath.toFile())) {
                        // Uses a 4 KB copy buffer. read returns -1 at the end of the current
                        // entry, not at the end of the archive.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    log.warn("Error closing file stream");
                }
            }
        }
    }

    /**
     * Returns null rather than throwing when parsing fails or the type is NONE; callers treat null
     * as an unreadable mail.
     */
    private Email readMailFile(InputStream inputStream, MailFileType mailFileType) {
        Email email = null;
        try {
            if (mailFileType.equals(MailFileType.MSG)) {
                email = EmailConverter.outlookMsgToEmail(inputStream);
            }
            else if (mailFileType.equals(MailFileType.EML)) {
                email = EmailConverter.emlToEmail(inputStream);
            }
        }
        catch (Exception e) {
            log.debug("Could not read email file");
            log.debug(ExceptionUtils.getStackTrace(e));
        }
        return email;
    }

    /**
     * Holds the path inside the top-level mail or archive, joined with the caller's separator;
     * null marks the top item itself.
     */
    private static class Details {
        @Getter
        @Setter
        protected String relativePath;

        public Details(String relativePath) {
            this.relativePath = relativePath;
        }
    }

    /**
     * Pairs the folder an archive was unpacked into with the archive's file name.
     */
    @Getter
    @Setter
    private static class ArchiveDetails extends Details {

        private Path path;
        private String filename;

        public ArchiveDetails(Path path, String filename, String relativePath) {
            super(relativePath);
            this.path = path;
            this.filename = filename;
        }

    }

    /**
     * The parsed mail may be null when reading failed, which the mail walk reports as unreadable.
     */
    @Getter
    @Setter
    private static class MailFileDetails extends Details {

        private Email email;

        public MailFileDetails(Email email, String relativePath) {
            super(relativePath);
            this.email = email;
        }

    }

}
