/*
 * Supplies the objects the library's Feather injector hands out, built from the application
 * context and base URL given to the constructor. Providers marked singleton run once per injector,
 * and the injector fills their parameters from other providers, so the SnappyDB handle feeds the
 * data store, which in turn feeds the user, id and file-cleaner services. The Gson, OkHttp client
 * and user service meet in the REST service, which is built anew for each injection because it
 * lacks the singleton mark. Two Named qualifiers give a second file-path service and a second
 * executor alongside the unqualified ones.
 */
package sk.garrizo.artcodeapps.synclib;

import android.content.Context;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codejargon.feather.Provides;

import sk.garrizo.artcodeapps.synclib.model.Advert;
import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.model.AudioTrack;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.BasicFileStream;
import sk.garrizo.artcodeapps.synclib.model.BookFile;
import sk.garrizo.artcodeapps.synclib.model.BookTrack;
import sk.garrizo.artcodeapps.synclib.model.BookTrackImage;
import sk.garrizo.artcodeapps.synclib.model.Calendar;
import sk.garrizo.artcodeapps.synclib.model.CalendarEvent;
import sk.garrizo.artcodeapps.synclib.model.CalendarStub;
import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.model.Credentials;
import sk.garrizo.artcodeapps.synclib.model.ImageTrack;
import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.model.Notification;
import sk.garrizo.artcodeapps.synclib.model.PexesoCard;
import sk.garrizo.artcodeapps.synclib.model.PexesoGame;
import sk.garrizo.artcodeapps.synclib.model.PexesoGameStub;
import sk.garrizo.artcodeapps.synclib.model.PlayStoreProduct;
import sk.garrizo.artcodeapps.synclib.model.PlayStorePurchase;
import sk.garrizo.artcodeapps.synclib.model.QuizAnswer;
import sk.garrizo.artcodeapps.synclib.model.QuizAnswerResult;
import sk.garrizo.artcodeapps.synclib.model.QuizGame;
import sk.garrizo.artcodeapps.synclib.model.QuizGameStub;
import sk.garrizo.artcodeapps.synclib.model.QuizQuestion;
import sk.garrizo.artcodeapps.synclib.model.QuizResult;
import sk.garrizo.artcodeapps.synclib.model.VideoTrack;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.DataStoreService;
import sk.garrizo.artcodeapps.synclib.service.FilesCleanerService;
import sk.garrizo.artcodeapps.synclib.service.FilesPathService;
import sk.garrizo.artcodeapps.synclib.service.IdProviderService;
import sk.garrizo.artcodeapps.synclib.service.KaraokePlayerService;
import sk.garrizo.artcodeapps.synclib.service.MediaPlayerService;
import sk.garrizo.artcodeapps.synclib.service.ModelsFinderService;
import sk.garrizo.artcodeapps.synclib.service.PurchasesService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.RestApiService;
import sk.garrizo.artcodeapps.synclib.service.ServiceStoreService;
import sk.garrizo.artcodeapps.synclib.service.impl.AppUserServiceImpl;
import sk.garrizo.artcodeapps.synclib.service.impl.FilesCleanerServiceImpl;
import sk.garrizo.artcodeapps.synclib.service.impl.IdProviderServiceImpl;
import sk.garrizo.artcodeapps.synclib.service.impl.KaraokePlayerServiceImpl;
import sk.garrizo.artcodeapps.synclib.service.impl.MediaPlayerServiceImpl;
import sk.garrizo.artcodeapps.synclib.service.impl.MemoryServiceStoreService;
import sk.garrizo.artcodeapps.synclib.service.impl.OkHttpRestApiService;
import sk.garrizo.artcodeapps.synclib.service.impl.PurchasesServiceImpl;
import sk.garrizo.artcodeapps.synclib.service.impl.RandomFilesPathService;
import sk.garrizo.artcodeapps.synclib.service.impl.ReflectionModelsFinderService;
import sk.garrizo.artcodeapps.synclib.service.impl.SnappyDbDataStoreService;
import sk.garrizo.artcodeapps.synclib.service.impl.ThreadedRequestExecutorService;

public class SynclibModule {

	/**
	 * Timeouts are in milliseconds, so connecting may take up to 10 s and each read up to 15 s;
	 * the cache limit is 1024*1024*4 = 4,194,304 bytes (4 MiB).
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 10000;
	private static final int HTTP_READ_TIMEOUT = 15000;
	private static final int HTTP_CACHE_SIZE = 1024 * 1024 * 4;

	private final Context context;
	private final String baseUrl;

	public SynclibModule(Context context, String baseUrl) {
		this.context = context;
		this.baseUrl = baseUrl;
	}

	/**
	 * Unqualified String binding: any String parameter of another provider, such as the one in
	 * provideRestApiService, receives this base URL.
	 */
	@Provides
	public String provideBaseUrl() {
		return baseUrl;
	}

	@Provides
	public Context provideContext() {
		return context;
	}

	@javax.inject.Singleton
	@Provides
	public ModelsFinderService provideModelsFinderService() {
		return new ReflectionModelsFinderService();
	}

	/**
	 * Opens the on-disk store named garrizo_apps_cache_data once per injector, with a Kryo
	 * instance that must know every class stored in it; an open failure is rethrown unchecked, so
	 * the injection that needed the DB fails.
	 */
	@javax.inject.Singleton
	@Provides
	public DB provideSnappyDb() {
		try {
			Kryo kryo = new Kryo();
			// CompatibleFieldSerializer writes field names with the data, so stored
			// KaraokeRecording entries can still be read after its fields are added or removed;
			// the other classes get Kryo's default serializer.
			kryo.register(KaraokeRecording.class, new CompatibleFieldSerializer(kryo, KaraokeRecording.class));
			// Kryo numbers classes in the order they are registered and uses those numbers when
			// writing class information, so existing entries should not be reordered or removed;
			// new classes go at the end.
			kryo.register(Advert.class);
			kryo.register(AppUserInfo.class);
			kryo.register(AudioTrack.class);
			kryo.register(BasicFile.class);
			kryo.register(BasicFileStream.class);
			kryo.register(BookFile.class);
			kryo.register(BookTrack.class);
			kryo.register(BookTrackImage.class);
			kryo.register(Calendar.class);
			kryo.register(CalendarEvent.class);
			kryo.register(CalendarStub.class);
			kryo.register(ContentLocker.class);
			kryo.register(Credentials.class);
			kryo.register(ImageTrack.class);
			kryo.register(KaraokeTrack.class);
			kryo.register(MediaAlbum.class);
			kryo.register(MediaAlbumStub.class);
			kryo.register(Notification.class);
			kryo.register(PexesoCard.class);
			kryo.register(PexesoGame.class);
			kryo.register(PexesoGameStub.class);
			kryo.register(PlayStoreProduct.class);
			kryo.register(PlayStorePurchase.class);
			kryo.register(QuizAnswer.class);
			kryo.register(QuizAnswerResult.class);
			kryo.register(QuizGame.class);
			kryo.register(QuizGameStub.class);
			kryo.register(QuizQuestion.class);
			kryo.register(QuizResult.class);
			kryo.register(VideoTrack.class);
			//base models
			kryo.register(VersionedBasicFile.class);
			kryo.register(Localizations.class);
			//localizations
			kryo.register(BookTrack.Localization.class);
			kryo.register(CalendarStub.Localization.class);
			kryo.register(ImageTrack.Localization.class);
			kryo.register(KaraokeTrack.Localization.class);
			kryo.register(MediaAlbumStub.Localization.class);
			kryo.register(PexesoGameStub.Localization.class);
			kryo.register(QuizAnswer.Localization.class);
			kryo.register(QuizQuestion.Localization.class);
			kryo.register(QuizGameStub.Localization.class);
			kryo.register(VideoTrack.Localization.class);
			//generics
			kryo.register(ArrayList.class);
			kryo.register(HashSet.class);
			kryo.register(LinkedList.class);
			kryo.register(HashMap.class);
			kryo.register(LinkedHashSet.class);
			//end generics
			kryo.register(QuizResult.Localization.class);
			kryo.register(Date.class);
			kryo.register(AudioTrack.Localization.class);
			kryo.register(CalendarEvent.Localization.class);
			kryo.register(Notification.Localization.class);

			// With this set, serializing any class not registered above throws instead of writing
			// its full class name, so a new model type stored in the DB must be added to this
			// list.
			kryo.setRegistrationRequired(true);

			// The name selects which on-disk store is opened; a different name would open a
			// different store.
			return DBFactory.open(context, "garrizo_apps_cache_data", kryo);
		} catch (SnappydbException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Receives the same singleton DB and data store the rest of the module uses, plus the
	 * unqualified files_store path service rather than the local one.
	 */
	@javax.inject.Singleton
	@Provides
	public FilesCleanerService filesCleanerService(DB db, DataStoreService dataStoreService, FilesPathService fps,
												   ModelsFinderService mfs) {
		return new FilesCleanerServiceImpl(db, dataStoreService, fps, mfs);
	}

	/**
	 * Wraps the singleton DB; the user, id and cleaner services all receive this one instance.
	 */
	@javax.inject.Singleton
	@Provides
	public DataStoreService provideDataStoreService(DB db) {
		return new SnappyDbDataStoreService(db);
	}

	@Singleton
	@Provides
	public AppUserService provideAppUserService(DataStoreService dataStoreService) {
		return new AppUserServiceImpl(dataStoreService);
	}

	/**
	 * The purchases service is the only provider here that takes this store, and gets the one
	 * shared instance.
	 */
	@Singleton
	@Provides
	public ServiceStoreService provideServiceStoreService() {
		return new MemoryServiceStoreService();
	}

	@Singleton
	@Provides
	public PurchasesService providePurchasesService(ServiceStoreService serviceStoreService) {
		return new PurchasesServiceImpl(serviceStoreService);
	}

	@javax.inject.Singleton
	@Provides
	public IdProviderService provideIdProviderService(DataStoreService dataStoreService) {
		return new IdProviderServiceImpl(dataStoreService);
	}


	@javax.inject.Singleton
	@Provides
	public FilesPathService provideDownloadPaths(Context context) {
		return new RandomFilesPathService(context, "files_store");
	}

	@Named("local")
	@javax.inject.Singleton
	@Provides
	public FilesPathService provideLocalPaths(Context context) {
		return new RandomFilesPathService(context, "local_files_store");
	}

	/**
	 * JSON names map to lower case with underscores, so a Java field userName matches user_name,
	 * and dates travel as whole seconds since the epoch.
	 */
	@javax.inject.Singleton
	@Provides
	public Gson provideGson() {
		return new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
					@Override
					public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
						// Server seconds become milliseconds: 1500000000 becomes a Date at
						// 1500000000000 ms.
						return new Date(json.getAsLong() * 1000);
					}
				})
				.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
					@Override
					public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
						// Integer division drops the milliseconds, so 1500000000999 ms is sent as
						// 1500000000 and reads back 999 ms earlier.
						return new JsonPrimitive(date.getTime() / 1000);
					}
				})
				.create();
	}

	@Singleton
	@Provides
	public OkHttpClient provideOkHttpClient() {
		// Responses are cached under http_cache in the app's external cache directory, up to
		// HTTP_CACHE_SIZE bytes; this single client is handed to every REST service instance, so
		// they share the cache and its timeouts.
		File cacheDir = new File(context.getExternalCacheDir(), "http_cache");
		Cache cache = new Cache(cacheDir, HTTP_CACHE_SIZE);
		OkHttpClient client = new OkHttpClient();
		client.setCache(cache);
		client.setConnectTimeout(HTTP_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
		client.setReadTimeout(HTTP_READ_TIMEOUT, TimeUnit.MILLISECONDS);

		return client;
	}


	/**
	 * No singleton mark, so each injection point gets its own OkHttpRestApiService, though all
	 * share the singleton Gson, client and user service; the String parameter is the base URL from
	 * provideBaseUrl.
	 */
	@Provides
	public RestApiService provideRestApiService(String baseUrl, Context context, Gson gson, OkHttpClient client,
												AppUserService authService) {
		return new OkHttpRestApiService(baseUrl, context, gson, client, authService);
	}

	@javax.inject.Singleton
	@Provides
	public RequestExecutorService provideRequestExecutorService() {
		return new ThreadedRequestExecutorService();
	}

	@Named("bg")
	@javax.inject.Singleton
	@Provides
	public RequestExecutorService provideBgRequestExecutorService() {
		return new ThreadedRequestExecutorService();
	}

	/**
	 * Both players are built from the context supplied to the module constructor.
	 */
	@Singleton
	@Provides
	public MediaPlayerService provideMediaPlayerService(Context context) {
		return new MediaPlayerServiceImpl(context);
	}

	@Singleton
	@Provides
	public KaraokePlayerService provideKaraokePlayerService(Context context) {
		return new KaraokePlayerServiceImpl(context);
	}
}
