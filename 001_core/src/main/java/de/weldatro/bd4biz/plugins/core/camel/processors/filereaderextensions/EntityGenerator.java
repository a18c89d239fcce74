/*
 * Builds an entity fragment from a Tika extraction result plus file attributes taken from the
 * request, with subclasses deciding in generateEntity whether to use this path. readTikaResult
 * creates a fragment for the backlink and sets its title and text. It fills dates, MIME type, size
 * and author from the metadata, using the request values as fallbacks. It then copies the
 * configured text, numeric and array properties and finally maps the known mail, calendar and link
 * keys. A missing or unparsable metadata value leaves only that field unset; the fragment is still
 * returned.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors.filereaderextensions;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;
import de.weldatro.bd4biz.plugins.core.camel.models.TikaResult;
import de.weldatro.bd4biz.plugins.core.generators.FragmentGenerator;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.commons.entities.KnownCoreProperties;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.tika.metadata.Metadata;

@Log4j2
public abstract class EntityGenerator {

	protected final FragmentGenerator fragmentGenerator;
	protected final CoreProperties coreProperties;

	public EntityGenerator(FragmentGenerator fragmentGenerator, CoreProperties coreProperties){
		this.coreProperties = coreProperties;
		this.fragmentGenerator = fragmentGenerator;
	}

	/**
	 * Entry point for file readers; each subclass chooses how the fragment is built from the same
	 * three inputs.
	 */
	public abstract EntityFragment generateEntity(String backlink, TikaResult tikaResult, FileRequest request);

	/**
	 * Unpacks the request's file name, parent folder, dates and size into readTikaResult, so
	 * request must not be null.
	 */
	public EntityFragment generateEntityFromTikaResult(String backlink, TikaResult tikaResult, FileRequest request) {
		return readTikaResult(tikaResult, backlink, request.getFilename(), request.getParentFolder(), request.getModifyDate(), request.getCreationDate(), request.getFileSize());
	}

	public EntityFragment readTikaResult(TikaResult tikaResult, String backlink, String filename, String parentFolder, Long modifyDate, Long creationDate, Long fileSize) {

		final EntityFragment entityFragment = fragmentGenerator.generateEntityFragment(backlink, "", "");

		String content = tikaResult.getExtractedText();

		Metadata metadata = tikaResult.getMetaData();

		String title = findTitle(metadata, filename);

		log.trace("Parsed content from: {}", backlink);

		entityFragment.setTitle(title);
		// Blank extracted text is stored as null; the text postprocess steps skip fragments whose
		// text is null.
		entityFragment.setText(StringUtils.isBlank(content) ? null : content);

		entityFragment.addParentFolder(parentFolder);

		// Metadata dates take precedence over the request's file dates, which are used only when
		// no metadata date parses.
		findCreationDate(metadata, creationDate).ifPresent(entityFragment::addCreationDate);

		findModifyDate(metadata, modifyDate).ifPresent(entityFragment::addModifyDate);

		findMimeType(metadata).ifPresent(entityFragment::addMimeType);

		findFileSize(fileSize, tikaResult).ifPresent(entityFragment::addFileSize);

		findAuthor(metadata).ifPresent(entityFragment::addAuthor);

		// Each configured key is copied only when the metadata contains it; absent keys are
		// skipped silently.
		coreProperties.getPropertiesText().forEach(prop -> findProperty(metadata, prop).ifPresent(val -> entityFragment.addTextProperty(prop, val)));
		coreProperties.getPropertiesNumber().forEach(prop -> findProperty(metadata, prop).ifPresent(val -> {
            try {
                // Only whole numbers parse: "42" is stored as 42, while "12.5" or "1,000" throws,
                // is logged at debug level, and only that property is skipped.
                entityFragment.addNumericProperty(prop, Long.parseLong(val));
            } catch (Exception e) {
                log.debug("Could not parse numeric metadata");
            }
        }));
		coreProperties.getPropertiesArrayText().forEach(prop -> findProperty(metadata, prop).ifPresent(val ->{
            try {
		    // Values are split on exactly "; ", so "a; b;c" becomes ["a", "b;c"]; a blank value
		    // adds nothing.
		    if(!StringUtils.isBlank(val))
                entityFragment.addArrayTextProperty(prop, Arrays.asList(val.split("; ")));
            }catch (Exception e){
                log.debug("Could not parse array text metadata");
            }
        }));

		processSpecialProperties(metadata, entityFragment);

        entityFragment.addFileName(filename);

		return entityFragment;
	}

	/**
	 * Takes the first dc:title value, then the first dcterms:title value, and falls back to the
	 * file name when both are blank or missing. getValues yields an empty array for an absent key,
	 * which becomes an empty string here.
	 */
	private String findTitle(Metadata metadata, String filename) {

		String potentialTitle = Arrays.stream(metadata.getValues("dc:title"))
				.findFirst()
				.orElse("");

		String potentialTermsTitle = Arrays.stream(metadata.getValues("dcterms:title"))
				.findFirst()
				.orElse("");

		if (!StringUtils.isBlank(potentialTitle))
			return potentialTitle;

		if (!StringUtils.isBlank(potentialTermsTitle))
			return potentialTermsTitle;

		return filename;

	}

	/**
	 * dc:creator wins over dcterms:creator; with neither present, no author is added.
	 */
	protected Optional<String> findAuthor(Metadata metadata) {

		if (Objects.nonNull(metadata.get("dc:creator")))
			return Optional.ofNullable(metadata.get("dc:creator"));

		if (Objects.nonNull(metadata.get("dcterms:creator")))
			return Optional.ofNullable(metadata.get("dcterms:creator"));

		return Optional.empty();

	}

	/**
	 * Tries dcterms:created, then dc:created, each as an ISO date-time with an offset, converted
	 * to epoch milliseconds. A value without an offset throws, is logged, and the next source is
	 * tried. The supplied creationDate, possibly null, is the last resort.
	 */
	protected Optional<Long> findCreationDate(Metadata metadata, Long creationDate){

        if(Objects.nonNull(metadata.get("dcterms:created"))) {
            try {
                return Optional.ofNullable(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(metadata.get("dcterms:created"), Instant::from).toEpochMilli());
            } catch (Exception e) {
                log.debug("Creation Date is not correctly parsed");
            }
        }
		if(Objects.nonNull(metadata.get("dc:created"))) {
			try {
				return Optional.ofNullable(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(metadata.get("dc:created"), Instant::from).toEpochMilli());
			} catch (Exception e) {
				log.debug("Creation Date is not correctly parsed");
			}
		}

		return Optional.ofNullable(creationDate);
	}

	/**
	 * Same order and parsing as findCreationDate, using the modified keys and the supplied
	 * modifyDate as the fallback.
	 */
	protected Optional<Long> findModifyDate(Metadata metadata, Long modifyDate){
        if(Objects.nonNull(metadata.get("dcterms:modified"))) {
            try {
                return Optional.ofNullable(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(metadata.get("dcterms:modified"), Instant::from).toEpochMilli());
            } catch (Exception e) {
                log.debug("Modify Date is not correctly parsed");
            }
        }
		if(Objects.nonNull(metadata.get("dc:modified"))) {
			try {
				return Optional.ofNullable(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(metadata.get("dc:modified"), Instant::from).toEpochMilli());
			} catch (Exception e) {
				log.debug("Modify Date is not correctly parsed");
			}
		}

		return Optional.ofNullable(modifyDate);
	}

	/**
	 * Reads the Content-Type key directly; when it is absent, no MIME type is added.
	 */
	protected Optional<String> findMimeType(Metadata metadata) {
		return Optional.ofNullable(metadata.get("Content-Type"));
	}

	/**
	 * A size of -1 marks it as unknown, and Tika's size is then used if present. For example,
	 * fileSize -1 with a Tika size of 2048 gives 2048, while fileSize 500 gives 500 whatever Tika
	 * reports. If Tika has no size, -1 itself is returned.
	 */
	protected Optional<Long> findFileSize(Long fileSize, TikaResult tikaResult) {
		if (fileSize == -1 && Objects.nonNull(tikaResult.getFileSize())) {
			return Optional.of(tikaResult.getFileSize());
		}
		return Optional.ofNullable(fileSize);
	}

	protected Optional<String> findProperty(Metadata metadata, String key) {
		return Optional.ofNullable(metadata.get(key));
	}

	/**
	 * All special keys share one try block, so the first failure stops the remaining keys, while
	 * values added before it stay on the fragment. List-valued keys are split on "; " like the
	 * configured array properties.
	 */
	protected void processSpecialProperties(Metadata metadata, EntityFragment entityFragment) {

		try {

			if(Objects.nonNull(metadata.get(KnownCoreProperties.ENTITY_CATEGORY.getProperty())))
				entityFragment.addEntityCategory(metadata.get(KnownCoreProperties.ENTITY_CATEGORY.getProperty()));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.MAIL_SENDER.getProperty())))
				entityFragment.addMailSender(metadata.get(KnownCoreProperties.MAIL_SENDER.getProperty()));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.MAIL_RECIPIENTS.getProperty())))
				entityFragment.addMailRecipients(Arrays.asList(metadata.get(KnownCoreProperties.MAIL_RECIPIENTS.getProperty()).split("; ")));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.MAIL_BCC_RECIPIENTS.getProperty())))
				entityFragment.addMailBccRecipients(Arrays.asList(metadata.get(KnownCoreProperties.MAIL_BCC_RECIPIENTS.getProperty()).split("; ")));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.MAIL_CC_RECIPIENTS.getProperty())))
				entityFragment.addMailCcRecipients(Arrays.asList(metadata.get(KnownCoreProperties.MAIL_CC_RECIPIENTS.getProperty()).split("; ")));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.MAIL_SENT_DATE.getProperty()))){
				// The value must be a plain whole number; anything else throws and ends the
				// special-property handling for this fragment.
				entityFragment.addMailSentDate(Long.parseLong(metadata.get(KnownCoreProperties.MAIL_SENT_DATE.getProperty())));
				//If set the MAIL_SENT_DATE is also always the entity relevant date
				entityFragment.addRelevantDate(Long.parseLong(metadata.get(KnownCoreProperties.MAIL_SENT_DATE.getProperty())));
			}

			if(Objects.nonNull(metadata.get(KnownCoreProperties.CALENDAR_EVENT_ORGANIZER.getProperty())))
				entityFragment.addCalendarEventOrganizer(metadata.get(KnownCoreProperties.CALENDAR_EVENT_ORGANIZER.getProperty()));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.CALENDAR_EVENT_ATTENDEES.getProperty())))
				entityFragment.addCalendarEventAttendees(Arrays.asList(metadata.get(KnownCoreProperties.CALENDAR_EVENT_ATTENDEES.getProperty()).split("; ")));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.CALENDAR_EVENT_START_DATE.getProperty())))
				entityFragment.addCalendarEventStartDate(Long.parseLong(metadata.get(KnownCoreProperties.CALENDAR_EVENT_START_DATE.getProperty())));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.CALENDAR_EVENT_END_DATE.getProperty())))
				entityFragment.addCalendarEventEndDate(Long.parseLong(metadata.get(KnownCoreProperties.CALENDAR_EVENT_END_DATE.getProperty())));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.EMAILS.getProperty())))
				entityFragment.addEmails(Arrays.asList(metadata.get(KnownCoreProperties.EMAILS.getProperty()).split("; ")));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.URLS.getProperty())))
				entityFragment.addUrls(Arrays.asList(metadata.get(KnownCoreProperties.URLS.getProperty()).split("; ")));

			// Boolean.valueOf gives true only for "true" in any letter case; any other text is
			// stored as false.
			if(Objects.nonNull(metadata.get(KnownCoreProperties.IS_ATTACHMENT.getProperty())))
				entityFragment.getProperties().put(KnownCoreProperties.IS_ATTACHMENT.getProperty(), Boolean.valueOf(metadata.get(KnownCoreProperties.IS_ATTACHMENT.getProperty())));

			if(Objects.nonNull(metadata.get(KnownCoreProperties.INGESTED_FROM_ARCHIVE.getProperty())))
				entityFragment.getProperties().put(KnownCoreProperties.INGESTED_FROM_ARCHIVE.getProperty(), Boolean.valueOf(metadata.get(KnownCoreProperties.INGESTED_FROM_ARCHIVE.getProperty())));

		} catch (Exception e) {
			log.warn("Exception while parsing special properties from metadata for '{}'", entityFragment.getBacklink());
			log.debug(ExceptionUtils.getStackTrace(e));
		}

	}

}
