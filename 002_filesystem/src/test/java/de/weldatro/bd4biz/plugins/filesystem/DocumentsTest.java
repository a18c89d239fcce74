/*
 * Jobs 5, 6, 7 and 10 on one run over a folder of plain documents, an archive and mails: what each
 * entity carries after extraction and enrichment.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentsTest {

    /**
     * Static, with one run started in scan, so every test in the class reads entities of the same
     * run over the same input folder.
     */
    @TempDir
    static Path work;
    static PluginRun run;
    static Path input;

    @BeforeAll
    static void scan() throws Exception {
        // en and de are the languages detection may choose from, as the last test checks.
        PluginRun.writeConfig(work, "http://localhost:1", "\"en\",\"de\"");
        input = work.resolve("input");
        // Title, description, a numeric and a non-numeric meta value and a semicolon list feed the
        // configured properties checked in the first test.
        PluginRun.write(input.resolve("page.html"), "<html><head><title>Annual Summary</title>"
                + "<meta name=\"description\" content=\"Short summary\"><meta name=\"pages\" content=\"42\">"
                + "<meta name=\"edition\" content=\"second\"><meta name=\"keywords\" content=\"alpha; beta; gamma\">"
                + "</head><body><p>The annual summary describes the progress of the whole year.</p></body></html>");
        // Markup around English text: sanitizing must strip the tags, and the file has no title of
        // its own.
        PluginRun.write(input.resolve("markup.txt"), "<p>The <b>markup</b> is removed from this English sentence.</p>");
        // French text, which is not among the configured languages.
        PluginRun.write(input.resolve("french.txt"), "Le chat dort sur le canapé pendant que la pluie tombe doucement sur la ville.");
        // A .docx built with POI so its core properties supply title and author.
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(input.resolve("letter.docx"))) {
            document.createParagraph().createRun().setText("Dear customer, your order has been shipped today.");
            document.getProperties().getCoreProperties().setTitle("Shipping Letter");
            document.getProperties().getCoreProperties().setCreator("Jane Doe");
            document.write(out);
        }
        // A mail with a zip attachment, placed inside bundle.zip below, so one member is reached
        // through archive, mail and nested archive: bundle.zip/mail.eml/files.zip/d.txt.
        String mailWithZip = String.join("\r\n", "From: Alice <alice@example.com>", "Subject: Files", "MIME-Version: 1.0",
                "Content-Type: multipart/mixed; boundary=\"XYZ\"", "", "--XYZ", "Content-Type: text/plain", "", "The files are attached.",
                "--XYZ", "Content-Type: application/zip; name=\"files.zip\"", "Content-Disposition: attachment; filename=\"files.zip\"",
                "Content-Transfer-Encoding: base64", "", Base64.getMimeEncoder().encodeToString(zip(Map.of("d.txt", "Attached member.".getBytes()))),
                "--XYZ--", "");
        // Holds a nested folder, a nested archive and a mail, one of each kind of member the
        // archive test walks.
        Files.write(input.resolve("bundle.zip"), zip(Map.of(
                "docs/a.txt", "First member of the bundle.".getBytes(),
                "docs/deeper/b.txt", "Second member in a deeper folder.".getBytes(),
                "inner.zip", zip(Map.of("c.txt", "Member of the nested archive.".getBytes())),
                "mail.eml", mailWithZip.getBytes())));
        // CRLF line endings as MIME requires; the multipart body carries a text part and a
        // report.txt attachment, and the From, To and Cc headers feed the mail properties.
        PluginRun.write(input.resolve("mail.eml"), String.join("\r\n",
                "From: Alice <alice@example.com>", "To: Bob <bob@example.com>", "Cc: Carol <carol@example.com>",
                "Subject: Quarterly report", "Date: Tue, 15 Dec 2026 10:00:00 +0000", "MIME-Version: 1.0",
                "Content-Type: multipart/mixed; boundary=\"XYZ\"", "", "--XYZ", "Content-Type: text/plain; charset=UTF-8", "",
                "Please find the report attached.", "--XYZ", "Content-Type: text/plain; name=\"report.txt\"",
                "Content-Disposition: attachment; filename=\"report.txt\"", "", "Revenue grew by ten percent.", "--XYZ--", ""));
        // A .msg file as a second mail format next to the .eml.
        writeMsg(input.resolve("memo.msg"));
        // description becomes text_description, pages and edition number_ properties and keywords
        // an array_text_ property; filename-searchable is also switched on.
        run = PluginRun.start(work, "core.properties-text=description", "core.properties-number=pages,edition",
                "core.properties-array-text=keywords", "core.filename-searchable=true");
    }

    @AfterAll
    static void stop() {
        // Closes the run started in scan once the last test is done.
        run.close();
    }

    /**
     * Backlink of a file given relative to the input folder.
     */
    static String backlink(String relative) {
        return PluginRun.backlink(input.resolve(relative));
    }

    @Test
    void plainDocumentCarriesTextMetadataAndConfiguredProperties() throws Exception {
        JsonNode page = PluginRun.entity(backlink("page.html"));
        assertThat(page.path("title").asText()).isEqualTo("Annual Summary");
        assertThat(page.path("text").asText()).contains("progress of the whole year");
        JsonNode properties = page.path("properties");
        assertThat(properties.path("mime_type").asText()).startsWith("text/html");
        // Size and last modify date come from the file system: size in bytes, date in epoch
        // milliseconds as File.lastModified returns it.
        assertThat(properties.path("file_size").asLong()).isEqualTo(Files.size(input.resolve("page.html")));
        assertThat(properties.path("last_modify_date").asLong()).isEqualTo(input.resolve("page.html").toFile().lastModified());
        assertThat(properties.path("creation_date").isNumber()).isTrue();
        assertThat(properties.path("file_name").asText()).isEqualTo("page.html");
        assertThat(properties.path("text_description").asText()).isEqualTo("Short summary");
        // The meta value 42 is read as a number for pages; edition's value second is not a number,
        // so no number_edition is written at all.
        assertThat(properties.path("number_pages").asLong()).isEqualTo(42);
        assertThat(properties.has("number_edition")).isFalse();
        // The keywords string is split at the semicolons and trimmed into a three-element array.
        assertThat(properties.path("array_text_keywords").toString()).isEqualTo("[\"alpha\",\"beta\",\"gamma\"]");

        JsonNode letter = PluginRun.entity(backlink("letter.docx"));
        // Title and author come from the document's core properties, not from the file name.
        assertThat(letter.path("title").asText()).isEqualTo("Shipping Letter");
        assertThat(letter.path("properties").path("author").asText()).isEqualTo("Jane Doe");

        // Without a title in the file the title falls back to the file name.
        assertThat(PluginRun.entity(backlink("markup.txt")).path("title").asText()).isEqualTo("markup.txt");
    }

    @Test
    void archiveGivesOneEntityPerMemberAndOneForItself() throws Exception {
        String zip = backlink("bundle.zip");
        // The archive itself also becomes an entity, titled by its file name.
        assertThat(PluginRun.entity(zip).path("title").asText()).isEqualTo("bundle.zip");
        // Members get the archive's backlink followed by their path inside it, so b.txt becomes
        // bundle.zip/docs/deeper/b.txt.
        JsonNode member = PluginRun.entity(zip + "/docs/deeper/b.txt");
        assertThat(member.path("text").asText()).contains("Second member");
        assertThat(member.path("properties").path("ingested_from_archive").asBoolean()).isTrue();
        assertThat(PluginRun.entity(zip + "/docs/a.txt").path("text").asText()).contains("First member");
        // A nested archive is both an entity and one more level in the backlink.
        assertThat(PluginRun.entity(zip + "/inner.zip").path("title").asText()).isEqualTo("inner.zip");
        assertThat(PluginRun.entity(zip + "/inner.zip/c.txt").path("text").asText()).contains("nested archive");
        // Only the member that came out of a mail's attachment is an attachment, not its siblings.
        assertThat(PluginRun.entity(zip + "/mail.eml/files.zip/d.txt").path("properties").path("attachment").asBoolean()).isTrue();
        assertThat(PluginRun.entity(zip + "/docs/a.txt").path("properties").has("attachment")).isFalse();
    }

    @Test
    void mailGivesAnEntityWithSenderRecipientsAndOnePerAttachment() throws Exception {
        // The mail's subject becomes its title.
        JsonNode mail = PluginRun.entity(backlink("mail.eml"));
        assertThat(mail.path("title").asText()).isEqualTo("Quarterly report");
        JsonNode properties = mail.path("properties");
        assertThat(properties.path("entity_category").asText()).isEqualTo("mail");
        // Sender, recipient and cc fields hold the bare addresses from the headers, without
        // display names.
        assertThat(properties.path("mail_sender").asText()).isEqualTo("alice@example.com");
        assertThat(properties.path("mail_recipients").toString()).contains("bob@example.com");
        assertThat(properties.path("mail_cc_recipients").toString()).contains("carol@example.com");
        long sent = 1797328800000L;
        assertThat(properties.path("mail_sent_date").asLong()).isEqualTo(sent);
        // For a mail, relevant_date is the sent date rather than a file date.
        assertThat(properties.path("relevant_date").asLong()).isEqualTo(sent);

        // Attachments are addressed like archive members: the mail's backlink plus the
        // attachment's file name.
        JsonNode attachment = PluginRun.entity(backlink("mail.eml") + "/report.txt");
        assertThat(attachment.path("text").asText()).contains("Revenue grew");
        assertThat(attachment.path("properties").path("attachment").asBoolean()).isTrue();

        // The .msg must give the subject and body that writeMsg put into it, and the mail
        // category.
        JsonNode memo = PluginRun.entity(backlink("memo.msg"));
        assertThat(memo.path("title").asText()).isEqualTo("Team memo");
        assertThat(memo.path("text").asText()).contains("The meeting moves to Friday.");
        assertThat(memo.path("properties").path("entity_category").asText()).isEqualTo("mail");
    }

    @Test
    void enrichmentSanitizesDetectsLanguageAndFillsDefaults() throws Exception {
        JsonNode markup = PluginRun.entity(backlink("markup.txt"));
        // Only the text between the tags is kept.
        assertThat(markup.path("text").asText()).isEqualTo("The markup is removed from this English sentence.");
        assertThat(markup.path("language").asText()).isEqualTo("en");
        JsonNode properties = markup.path("properties");
        // Defaults filled by enrichment: plugin name and version, both backlink forms, relevant
        // date, category and data source.
        assertThat(properties.path("plugin_name").asText()).isEqualTo("filesystem-plugin");
        assertThat(properties.path("plugin_version").asText()).isEqualTo("2.1.0");
        assertThat(properties.path("human_readable_backlink").asText()).isEqualTo(backlink("markup.txt"));
        // The searchable backlink is the lowercased human-readable one.
        assertThat(properties.path("searchable_backlink").asText()).isEqualTo(backlink("markup.txt").toLowerCase());
        // With no mail date, relevant_date falls back to last_modify_date.
        assertThat(properties.path("relevant_date").asLong()).isEqualTo(properties.path("last_modify_date").asLong());
        // A plain text file gets the category other, where the mails get mail.
        assertThat(properties.path("entity_category").asText()).isEqualTo("other");
        assertThat(markup.path("datasource").asText()).isEqualTo("files");

        // Detection only chooses among the configured languages; without text the fallback is used.
        assertThat(PluginRun.entity(backlink("french.txt")).path("language").asText()).isIn("en", "de");
        // The archive entity has no text of its own, and the fallback value is un.
        assertThat(PluginRun.entity(backlink("bundle.zip")).path("language").asText()).isEqualTo("un");
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        // The archive is built in memory; entries follow the map's iteration order, which Map.of
        // does not fix, and no test depends on it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are taken only after
        // the try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** An Outlook message file holding subject, body, sender and headers as Unicode property streams. */
    static void writeMsg(Path file) throws IOException {
        // An empty POIFS container; each stream below becomes a top-level document in it.
        try (POIFSFileSystem msg = new POIFSFileSystem(); OutputStream out = Files.newOutputStream(file)) {
            // A properties stream of 32 zero bytes, written before the tagged streams.
            msg.createDocument(new ByteArrayInputStream(new byte[32]), "__properties_version1.0");
            Map.of("0037001F", "Team memo", "1000001F", "The meeting moves to Friday.",
                    "0C1F001F", "dave@example.com", "007D001F", "Date: Tue, 15 Dec 2026 09:00:00 +0000\r\n").forEach((tag, value) -> {
                try {
                    // Each value is stored UTF-16LE encoded in a stream named __substg1.0_
                    // followed by its tag.
                    msg.createDocument(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16LE)), "__substg1.0_" + tag);
                } catch (IOException e) {
                    // The forEach lambda cannot throw the checked IOException, so it is rethrown
                    // unchecked and fails the setup.
                    throw new IllegalStateException(e);
                }
            });
            // Writes the whole container to the .msg file once every stream exists.
            msg.writeFilesystem(out);
        }
    }
}
