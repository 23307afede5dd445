/*
 * Builds one inner request per BookTrack file and adds a PlayStoreProductsRequest for the content
 * locker, then runs them all. Each localization body and image gets a FileDownloadRequest. The
 * localization matching the locale is wrapped in SilentNonFatalErrorRequest and every other
 * download in SilentErrorRequest. After the inner requests complete, it sends a DataEvent with the
 * book track and locale.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import sk.garrizo.artcodeapps.synclib.model.BookTrack;
import sk.garrizo.artcodeapps.synclib.model.BookTrackImage;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

/**
 * Downloads the files of all BookTrack localizations and images and requests
 * the content locker products. Only an error of the selected localization is reported.
 */
public class BookTrackRequest extends BaseRequest {

	private final BookTrack bookTrack;
	private final String locale;

	public BookTrackRequest(BookTrack bookTrack, String locale) {
		this.bookTrack = bookTrack;
		this.locale = locale;
	}

	@Override
	public void perform(RequestExecutorService requestExecutorService) throws RequestException {
		// Null when locale is not a key of the map. Then no localization matches, and every one
		// takes the SilentErrorRequest branch.
		BookTrack.Localization selectedLocalization = bookTrack.getLocalizations().get(locale);
		for (BookTrack.Localization localization : bookTrack.getLocalizations().values()) {
			FileDownloadRequest localizationRequest = new FileDownloadRequest(localization.getBody());

			// An identity comparison is enough because both references come from the same map.
			if (localization == selectedLocalization) {
				addInnerRequest(new SilentNonFatalErrorRequest(localizationRequest));
			} else {
				addInnerRequest(new SilentErrorRequest(localizationRequest));
			}
		}

		for (BookTrackImage bookTrackImage : bookTrack.getBookTrackImages()) {
			FileDownloadRequest bookTrackImageRequest = new FileDownloadRequest(bookTrackImage.getFile());
			addInnerRequest(new SilentErrorRequest(bookTrackImageRequest));
		}

		addInnerRequest(new SilentErrorRequest(new PlayStoreProductsRequest(bookTrack.getContentLocker())));

		// The DataEvent below is sent only if this call returns without throwing.
		performInnerRequests(requestExecutorService);

		sendEvent(requestExecutorService, new DataEvent(bookTrack, locale));
	}

	/**
	 * Does not extend AbstractDataEvent, so it has no fresh flag.
	 */
	public static class DataEvent {

		private final BookTrack bookTrack;
		private final String locale;

		public DataEvent(BookTrack bookTrack, String locale) {
			this.bookTrack = bookTrack;
			this.locale = locale;
		}

		public BookTrack getBookTrack() {
			return bookTrack;
		}

		public String getLocale() {
			return locale;
		}
	}
}
