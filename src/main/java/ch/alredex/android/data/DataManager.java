/*
 * Holds one process-wide instance that talks to the configured server through a single OkHttp
 * client and a Retrofit-generated DataInterface, and keeps most responses in fields until
 * clearData or a forced refresh drops them. Every request passes an interceptor that adds JSON,
 * Accept and Language headers and, for URLs on the server's scheme and host, a bearer token from
 * AppAuth; certificate pinning covers the server host. Blocking getters run calls synchronously
 * and turn HTTP 401/403, 503 and other failures into AuthentificationException,
 * MaintenanceException and GeneralException, while send methods return a success flag and document
 * methods write bodies into files in the cache directory. initializeDataManager must run before
 * getInstance returns non-null, and setSelectedPlan must run before any plan-scoped call, since
 * those dereference selectedPlan.
 */
package ch.alredex.android.data;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.loader.app.LoaderManager;

import ch.alredex.android.R;
import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.data.exceptions.AuthentificationException;
import ch.alredex.android.data.exceptions.GeneralException;
import ch.alredex.android.data.exceptions.MaintenanceException;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.helper.OAuthCookieJar;
import ch.alredex.android.helper.UserStorage;
import ch.alredex.android.loader.RenteLohnRatioTask;
import ch.alredex.android.loader.Saeule3aGuthabenTask;
import ch.alredex.android.login.LoginActivity;
import ch.alredex.android.login.TermsOfUseActivity;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DataManager {
  /**
   * Null until initializeDataManager runs; after that it is never replaced.
   */
  private static DataManager instance;

  public static String PK_AUSWEIS_URL = "api/xplan/pkAusweisPdf";
  /**
   * Parses plain yyyy-MM-dd strings into a Date at local midnight of that day; this one static
   * formatter serves every call to parseIsoDateString.
   */
  private static final SimpleDateFormat ISO_LOCAL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd",
      Locale.getDefault());

  /**
   * Kept as a field so downloadGeneralDocument and logout can send raw requests that still pass
   * the header interceptor, cookie jar and certificate pinning used by Retrofit.
   */
  private final OkHttpClient okHttpClient;
  private final DataInterface dataInterface;
  private final Context context;

  /**
   * Null in any of these caches means not loaded yet; clearData resets them, but resets the two
   * plan lists only when clearPlanData is true.
   */
  private List<Plan> activePlans;
  private List<Plan> inactivePlans;
  private Plan selectedPlan;
  private BasicData basicData;
  private List<Article> articles;
  private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklung;
  private Map<Double, Map<Integer, Altersentwicklung>> altersentwicklungProjeziert;
  private AnlageData anlageData;
  private List<Glossar> glossaries;
  private Zinsdaten zinsdaten;
  private Documents documents;
  private Map<String, Object> configValues;
  /**
   * Outer key is a plan oid; being a LinkedHashMap, the selected plan's entry comes first,
   * followed by inactive plans in server order.
   */
  private Map<String, Map<String, Konto>> kontoData;
  /**
   * Outer key is a year as a decimal string, filled only by loadSaeule3aGuthaben; clearData does
   * not reset this field or renteLohnRatio.
   */
  private Map<String, Map<String, Long>> saeule3aGuthaben;
  /**
   * Stays 0.00 until loadRenteLohnRatio gets a successful response.
   */
  private Double renteLohnRatio = 0.00;

  private DataManager(final Context context) {
    this.context = context;
    final GsonBuilder gsonBuilder = new GsonBuilder();
    // Gson skips final, transient and static fields in both directions, so only non-final instance
    // fields of the model classes map to JSON.
    gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
    // Used by Gson for java.util.Date fields; the pattern has a two-digit year and an RFC 822
    // offset such as +0100.
    gsonBuilder.setDateFormat("yy-MM-dd'T'HH:mm:ssZ");
    final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
        .addInterceptor(new Interceptor() {
          @Override
          public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            // Language is computed on every request, so a change of device locale reaches the next
            // request without rebuilding the client.
            Request.Builder requestBuilder = original.newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "*/*")
                .addHeader("Language", getLanguage())
                .method(original.method(), original.body());

            // The token goes only to URLs whose scheme and host equal the server's, and only when
            // the caller has not set Auth-Token itself, which lets logout send its own token
            // without a second header being added.
            if (isServerUrl(context, original.url().toString())
                && AppAuth.getInstance() != null
                && AppAuth.getInstance().getAuthState() != null
                && original.header("Auth-Token") == null) {
              // Reads the access token as currently stored; refreshing it happens in
              // performRequest through withRefreshedAuthToken, not here.
              requestBuilder.addHeader("Auth-Token", "Bearer " + AppAuth.getInstance()
                  .getAuthState()
                  .getAccessToken());
            }

            final Request request = requestBuilder.build();
            return chain.proceed(request);
          }
        })
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cookieJar(new OAuthCookieJar());

    final String hostName;
    try {
      // The host is needed for the pin; a malformed serverAddress resource stops construction with
      // a RuntimeException instead of building an unpinned client.
      hostName = new URL(context.getString(R.string.serverAddress)).getHost();
    } catch (MalformedURLException e) {
      throw new RuntimeException(
          "Unable to resolve host from: " + context.getString(R.string.serverAddress), e);
    }

    // OkHttp accepts a connection to this host when any one of the listed pins matches the
    // certificate chain, so either configured value is enough.
    final CertificatePinner certificatePinner = new CertificatePinner.Builder()
        .add(hostName,
            context.getString(R.string.ssl_pinning),
            context.getString(R.string.backup_ssl_pinning)
        )
        .build();
    clientBuilder.certificatePinner(certificatePinner);

    okHttpClient = clientBuilder.build();
    // Retrofit rejects a base URL whose path does not end in a slash, so the serverAddress
    // resource must end with one.
    final Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(context.getString(R.string.serverAddress))
        .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
        .client(okHttpClient)
        .build();

    dataInterface = retrofit.create(DataInterface.class);
  }

  public static boolean isServerUrl(Context c, String url) {
    final Uri base = Uri.parse(c.getString(R.string.serverAddress));
    final Uri uri = Uri.parse(url);
    return base.getScheme().equals(uri.getScheme()) && base.getHost().equals(uri.getHost());
  }
  public static String getServerRootUrl(Context c) {
    String url = c.getString(R.string.serverAddress);
    String path = Uri.parse(url).getPath();
    if (path != null && path.length() > 0) {
      // strip off the path, leaving scheme and host
      return url.substring(0, url.lastIndexOf(path));
    }
    return url;
  }

  /**
   * Only the first call creates the instance; later calls, even with another context, keep the
   * first context for the lifetime of the process.
   */
  public static void initializeDataManager(final Context context) {
    if (instance == null) {
      instance = new DataManager(context);
    }
  }

  public static DataManager getInstance() {
    return instance;
  }

  public String getLoginUrl() {
    return context.getString(R.string.loginUrl);
  }

  public String getWebAppUrl() {
    return context.getString(R.string.webAppAddress);
  }

  public Plan getSelectedPlan() {
    return selectedPlan;
  }

  /**
   * A plan oid that differs from the stored one triggers clearData(true, true), wiping caches,
   * plan lists, UserStorage and cache files; the new oid is stored afterwards so the wipe cannot
   * erase it, and reselecting the same plan keeps every cache.
   */
  public void setSelectedPlan(Plan selectedPlan) {
    if (!UserStorage.getInstance().getLastPlanOid().equals(selectedPlan.getOid())) {
      clearData(true, true);
    }
    UserStorage.getInstance().storeLastPlanOid(selectedPlan.getOid());
    this.selectedPlan = selectedPlan;
  }

  /**
   * Returns the default locale's language when it is one of the four codes; otherwise, from
   * Android N on, the first LocaleList match against those codes, falling back to de when there is
   * none, and before N always de. Example: a default of es on an older device yields de.
   */
  public String getLanguage() {
    final String[] languages = {"de", "it", "en", "fr"};
    final String nonSupportedFallback = "de";
    String language = Locale.getDefault().getLanguage();
    if (!Arrays.asList(languages).contains(language)) {
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        final Locale locale = LocaleList.getDefault().getFirstMatch(languages);
        language = locale != null ? locale.getLanguage() : nonSupportedFallback;
      } else {
        language = nonSupportedFallback;
      }
    }
    return language;
  }

  /**
   * Looks up the current calendar year as a string key; when nothing has loaded or that year is
   * absent, returns a new empty map that is not stored.
   */
  public Map<String, Long> getSaeule3aGuthabenForCurrentYear() {
    final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    if (saeule3aGuthaben != null && saeule3aGuthaben.containsKey(String.valueOf(currentYear))) {
      return saeule3aGuthaben.get(String.valueOf(currentYear));
    } else {
      return new HashMap<>();
    }
  }

  public Double getRenteLohnRatio() {
    return renteLohnRatio;
  }

  /**
   * Always clears the per-plan response caches and deletes the cache directory files, which
   * removes PDFs written by the document methods; selectedPlan itself stays set.
   */
  public void clearData(boolean clearUserData, boolean clearPlanData) {
    if (clearPlanData) {
      activePlans = null;
      inactivePlans = null;
    }
    basicData = null;
    articles = null;
    altersentwicklung = null;
    altersentwicklungProjeziert = null;
    anlageData = null;
    glossaries = null;
    zinsdaten = null;
    documents = null;
    configValues = null;
    kontoData = null;
    if (clearUserData) {
      UserStorage.getInstance().deleteAllData();
    }
    deleteCachedFiles();
  }

  /**
   * Deletes only the top-level entries of the cache directory; File.delete fails on a non-empty
   * subdirectory, so such a folder and its contents remain.
   */
  private void deleteCachedFiles() {
    final File directory = context.getCacheDir();
    for (File toDelete : directory.listFiles()) {
      if (toDelete.exists()) {
        toDelete.delete();
      }
    }
  }

  /**
   * Lets the next getDocuments call fetch the list again instead of returning the cached one.
   */
  public void clearDocuments() {
    documents = null;
  }

  /**
   * Refreshes the token if needed, then restarts every loader in the array with null args so their
   * callbacks run the blocking getters again with a valid token; a refresh error logs the user out
   * through AppAuth instead.
   */
  public void performRequest(
      LongSparseArray<LoaderManager.LoaderCallbacks> loaders,
      LoaderManager supportLoaderManager,
      Context context
  ) {
    if (AppAuth.getInstance() == null) {
      Log.e(DataManager.class.getSimpleName(), "Could not perform request as AppAuth Instance is not initialized yet.");
      return;
    }
    AppAuth.getInstance().withRefreshedAuthToken(
        new AuthState.AuthStateAction() {
          @Override
          public void execute(String accessToken, String idToken, AuthorizationException ex) {
            if (ex != null) {
              Log.e(DataManager.class.getSimpleName(), "Logout due to invalid token", ex);
              AppAuth.getInstance().logout(context, accessToken, idToken);
            } else {
              // Loader ids are stored as long keys and cast to int, so each key must fit in an
              // int; the cast keeps only the low 32 bits.
              for (int i = 0; i < loaders.size(); i++) {
                supportLoaderManager.restartLoader((int) loaders.keyAt(i),
                    null, loaders.get(loaders.keyAt(i)));
              }
            }
          }
        });
  }

  /**
   * Behaves like performRequest, but a token refresh error also calls callback.requestFailed;
   * success is not reported to the callback and surfaces through the restarted loaders.
   */
  public void performRequestWithCallback(
      LongSparseArray<LoaderManager.LoaderCallbacks> loaders,
      LoaderManager supportLoaderManager,
      Context context,
      LoginActivity.RequestCallback callback
  ) {
    AppAuth.getInstance().withRefreshedAuthToken(
        new AuthState.AuthStateAction() {
          @Override
          public void execute(String accessToken, String idToken, AuthorizationException ex) {
            if (ex != null) {
              Log.e(DataManager.class.getSimpleName(), "Logout due to invalid token", ex);
              AppAuth.getInstance().logout(context, accessToken, idToken);
              callback.requestFailed();
            } else {
              for (int i = 0; i < loaders.size(); i++) {
                supportLoaderManager.restartLoader((int) loaders.keyAt(i),
                    null, loaders.get(loaders.keyAt(i)));
              }
            }
          }
        });
  }

  /**
   * forceRefresh skips the cache and replaces it with the new response; a failed call throws and
   * leaves the old list in place.
   */
  public List<Plan> getActivePlans(boolean forceRefresh) throws IOException, AuthentificationException, MaintenanceException, GeneralException {
    if (activePlans == null || forceRefresh) {
      final Call<List<Plan>> call = dataInterface.getActivePlans();
      activePlans = callWithResponseOrThrow(call, "getActivePlans");
    }
    return activePlans;
  }

  /**
   * Fetched at most once until clearData with clearPlanData; getKontoData uses it to find the
   * other plans' oids.
   */
  private List<Plan> getInactivePlans() throws IOException, AuthentificationException, MaintenanceException, GeneralException {
    if (inactivePlans == null) {
      final Call<List<Plan>> call = dataInterface.getInactivePlans();
      inactivePlans = callWithResponseOrThrow(call, "getInactivePlans");
    }
    return inactivePlans;
  }

  /**
   * Returns only the cached value without a request, so it is null before the first successful
   * getBasicData(boolean).
   */
  public BasicData getBasicData() {
    return basicData;
  }

  /**
   * Synchronized on the instance, so two threads calling at once run in turn and the second gets
   * the cached value unless it asks for a refresh; refreshFromCRM uses the getBasicDataRefresh
   * endpoint instead of getBasicData.
   */
  public synchronized BasicData getBasicData(boolean refreshFromCRM) throws IOException, AuthentificationException, GeneralException, MaintenanceException {
    if (basicData == null || refreshFromCRM) {
      final Call<BasicData> call = dataInterface.getBasicData(selectedPlan.getOid());
      basicData = callWithResponseOrThrow(refreshFromCRM
          ? dataInterface.getBasicDataRefresh(selectedPlan.getOid()) : call, "getBasicData");

      // Converts the server's yyyy-MM-dd strings into Date fields; a string that fails to parse
      // leaves the Date null.
      basicData.setFirmaEintrittDate(parseIsoDateString(basicData.getFirmaEintrittDat()));
      basicData.setGeburtsDate(parseIsoDateString(basicData.getGeburtsDat()));

      // Runs after every fresh fetch, including refreshes, so both tasks start again each time new
      // basic data arrives.
      loadAfterBasicData(); //trigger follow-up requests that need the basic data

      return basicData;
    } else {
      return basicData;
    }
  }

  /**
   * On a ParseException it logs the raw string and returns null instead of throwing.
   */
  private Date parseIsoDateString(String isoDate) {
    try {
      return ISO_LOCAL_DATE_FORMAT.parse(isoDate);
    } catch (ParseException e) {
      Log.e(DataManager.class.getSimpleName(), "Failed to parse iso date string: " + isoDate);
      return null;
    }
  }

  private void loadAfterBasicData() {
    new Saeule3aGuthabenTask().execute();
    new RenteLohnRatioTask().execute();
  }

  /**
   * An empty list counts as not loaded, so an empty response is requested again on the next call;
   * the language is fixed when the list is fetched.
   */
  public List<Article> getArticles() throws IOException, AuthentificationException, MaintenanceException, GeneralException {
    if (articles == null || articles.size() == 0) {
      final Call<List<Article>> call = dataInterface.getArticles(getLanguage());
      articles = callWithResponseOrThrow(call, "getArticles");
    }
    return articles;
  }

  /**
   * True only for a 2xx response; a network error gives false instead of an exception.
   */
  public boolean sendEmailVerification() {
    final Call<Void> call = dataInterface.sendEmailVerification(selectedPlan.getOid());
    return callWithStatus(call, "sendEmailVerification");
  }

  /**
   * Loads basic data first when missing because the request body needs its kapitalSparZins; the
   * result is cached until clearData.
   */
  public Map<Double, Map<Integer, Altersentwicklung>> getAltersentwicklungProjeziert() throws GeneralException, AuthentificationException, MaintenanceException, IOException {
    if (altersentwicklungProjeziert == null) {
      if (basicData == null) {
        getBasicData(false);
      }

      Map<String, Object> postData = new HashMap<>();
      postData.put("poId", selectedPlan.getOid());
      postData.put("kapitalSparZins", basicData.getKapitalSparZins());

      final Call<Map<Double, Map<Integer, Altersentwicklung>>> call = dataInterface
          .getAltersentwicklungProjeziert(postData);
      altersentwicklungProjeziert = callWithResponseOrThrow(call, "getAltersentwicklungProjeziert");
    }
    return altersentwicklungProjeziert;
  }

  /**
   * With cacheResponse false the response is returned but neither read from nor written to the
   * cache. With true and a cache present, kapitalSparZins is ignored: calling with 0.02 and then
   * 0.03, both cached, returns the 0.02 result twice.
   */
  public Map<Double, Map<Integer, Altersentwicklung>> getAltersentwicklung(
      double kapitalSparZins,
      boolean cacheResponse
  ) throws GeneralException, AuthentificationException, MaintenanceException, IOException {
    if (altersentwicklung == null || !cacheResponse) {

      Map<String, Object> postData = new HashMap<>();
      postData.put("poId", selectedPlan.getOid());
      postData.put("kapitalSparZins", kapitalSparZins);

      final Call<Map<Double, Map<Integer, Altersentwicklung>>> call = dataInterface
          .getAltersentwicklung(postData);
      final Map<Double, Map<Integer, Altersentwicklung>> response =
          callWithResponseOrThrow(call, "getAltersentwicklung");
      if (cacheResponse) {
        altersentwicklung = response;
        return altersentwicklung;
      } else {
        return response;
      }
    } else {
      return altersentwicklung;
    }
  }

  public AnlageData getAnlageData() throws IOException, AuthentificationException, MaintenanceException, GeneralException {
    if (anlageData == null) {
      final Call<AnlageData> call = dataInterface.getAnlageData(selectedPlan.getOid());
      anlageData = callWithResponseOrThrow(call, "getAnlageData");
    }
    return anlageData;
  }

  public List<Glossar> getGlossaries() throws IOException, AuthentificationException, MaintenanceException, GeneralException {
    if (glossaries == null) {
      final Call<List<Glossar>> call = dataInterface.getGlossarData(getLanguage());
      glossaries = callWithResponseOrThrow(call, "getGlossaries");
    }
    return glossaries;
  }

  /**
   * Runs two requests in sequence; if the second fails, the exception leaves zinsdaten null and
   * the first result is discarded.
   */
  public Zinsdaten getZinswerte() throws IOException, AuthentificationException, MaintenanceException, GeneralException {
    if (zinsdaten == null) {
      final Call<Map<String, Double>> ohneBvgCall = dataInterface.getZinsdataNotBVG(selectedPlan.getOid());
      final Call<Map<String, Map<String, Double>>> bvgCall = dataInterface.getZinsdataBVG(selectedPlan.getOid());
      final Map<String, Double> zinswerteOhne = callWithResponseOrThrow(ohneBvgCall, "getZinsdataNotBVG");
      final Map<String, Map<String, Double>> zinswerteMit = callWithResponseOrThrow(bvgCall, "getZinsdataBVG");
      zinsdaten = new Zinsdaten();
      zinsdaten.setZinswerteOhneBVG(zinswerteOhne);
      zinsdaten.setZinswerteBVG(zinswerteMit);
    }
    return zinsdaten;
  }

  /**
   * Loads basic data when missing, posts identity fields plus plan oid and optional stichtag, and
   * writes the whole body, held in memory by bytes(), to a new randomly named PDF in the cache
   * directory, where clearData later removes it.
   */
  public File getGeneratedDocument(String documentAction, Date stichtag) throws GeneralException, AuthentificationException, MaintenanceException, IOException {
    if (basicData == null) {
      getBasicData(false);
    }
    // ZZZ writes the zone as an offset such as +0100, and the time comes from the given Date.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault());
    Map<String, Object> postValues = new HashMap<>();
    postValues.put("svn", basicData.getSvn());
    postValues.put("ahv", basicData.getAhv());
    postValues.put("arbeitgeberId", basicData.getArbeitgeberId());
    postValues.put("planOid", selectedPlan.getOid());

    if (stichtag != null) {
      final String dateToSend = formatter.format(stichtag);
      postValues.put("stichtag", dateToSend);
    }

    final Call<ResponseBody> call = dataInterface.getGeneratedDocument(documentAction, postValues);
    final ResponseBody response = callWithResponseOrThrow(call, "getGeneratedDocument");

    final File file = new File(context.getCacheDir(), UUID.randomUUID().toString() + ".pdf");

    // The name is a fresh UUID, so append mode only ever creates a new file; try-with-resources
    // closes the stream even when the write throws.
    try (FileOutputStream output = new FileOutputStream(file, true)) {
      output.write(response.bytes());
      output.flush();
    }
    return file;
  }

  /**
   * Runs asynchronously; the callback gets a cache-dir PDF file only for a 2xx response whose
   * content type string equals application/pdf exactly, and null for any other status, type,
   * network failure or write error.
   */
  public void getTermsOfUse(final TermsOfUseActivity.RequestCallback callback) {
    final Call<ResponseBody> call = dataInterface.getTermsOfUse(getLanguage());
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
        // A content type carrying parameters, such as a charset suffix, fails this exact string
        // comparison and is treated as failure.
        if (response.isSuccessful() && response.body().contentType().toString().equals("application/pdf")) {
          try {
            final File file = new File(context.getCacheDir(), UUID.randomUUID().toString() + ".pdf");
            FileOutputStream output = new FileOutputStream(file, true);
            output.write(response.body().bytes());
            output.flush();
            output.close();
            callback.requestFinished(file);
          } catch (IOException e) {
            callback.requestFinished(null);
          }
        } else {
          callback.requestFinished(null);
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        callback.requestFinished(null);
      }
    });
  }

  /**
   * Generated documents go first and ELO documents after them in the combined list, and general
   * documents are kept separate; the three sub-requests fall back to empty lists on non-auth
   * failures, so a partial result can still be cached.
   */
  public Documents getDocuments() throws GeneralException, AuthentificationException, MaintenanceException, IOException {
    if (documents == null) {
      if (basicData == null) {
        getBasicData(false);
      }

      // This local shadows the field, which is assigned only after all three sub-requests return,
      // so an auth or maintenance exception leaves the cache null.
      Documents documents = new Documents();
      final List<Document> eloDocuments = getEloDocuments();
      final List<Document> generatedDocuments = getGeneratedDocuments();
      for (Document doc : generatedDocuments) {
        doc.setReadFlag(true); //GeneratedDocuments should never be marked as new and newest items
      }
      documents.getEloAndGeneratedDocuments().addAll(generatedDocuments);
      documents.getEloAndGeneratedDocuments().addAll(eloDocuments);
      documents.setGeneralDocuments(getGeneralDocuments());

      this.documents = documents;
    }
    return documents;
  }

  /**
   * Expects basicData to be loaded already; getDocuments guarantees that before calling.
   */
  private List<Document> getEloDocuments() throws AuthentificationException, MaintenanceException {
    Map<String, Object> postValues = new HashMap<>();
    postValues.put("svn", basicData.getSvn());
    postValues.put("ahv", basicData.getAhv());
    postValues.put("arbeitgeberId", basicData.getArbeitgeberId());
    postValues.put("planOid", selectedPlan.getOid());
    final Call<List<Document>> documentCall = dataInterface.getEloDocuments(postValues);
    return callWithResponseOrFallback(documentCall);
  }

  private List<Document> getGeneratedDocuments() throws AuthentificationException, MaintenanceException {
    final Call<List<Document>> generatedDocCall = dataInterface.getGeneratedDocuments(selectedPlan.getOid());
    return callWithResponseOrFallback(generatedDocCall);
  }

  /**
   * The server returns loose JSON maps here, so each map is copied field by field into a Document,
   * with label becoming the name.
   */
  private List<Document> getGeneralDocuments() throws AuthentificationException, MaintenanceException {
    final Call<List<Map<String, Object>>> generalDocCall = dataInterface.getGeneralDocuments(getLanguage(),
        selectedPlan.getOid());
    List<Map<String, Object>> rawMaps = callWithResponseOrFallback(generalDocCall);

    List<Document> generalDocs = new ArrayList<>();

    for (Map<String, Object> map : rawMaps) {
      Document doc = new Document();
      doc.setName((String) map.get("label"));
      doc.setFilePath((String) map.get("filePath"));
      doc.setDocuIntlId((String) map.get("docuIntlId"));
      doc.setReadFlag((Boolean) map.get("readFlag"));
      generalDocs.add(doc);
    }
    return generalDocs;
  }

  /**
   * @param extension file extension without . for example pdf
   */
  public File getEloDocument(String docuIdStr, String extension) throws GeneralException, AuthentificationException, MaintenanceException, IOException {
    if (basicData == null) {
      getBasicData(false);
    }
    Map<String, Object> postValues = new HashMap<>();
    postValues.put("svn", basicData.getSvn());
    postValues.put("ahv", basicData.getAhv());
    postValues.put("arbeitgeberId", basicData.getArbeitgeberId());
    postValues.put("docuIdStr", docuIdStr);
    postValues.put("planOid", selectedPlan.getOid());

    final Call<ResponseBody> call = dataInterface.getEloDocument(postValues);
    final ResponseBody response = callWithResponseOrThrow(call, "getEloDocumentPdf");

    final File file = new File(context.getCacheDir(), UUID.randomUUID().toString() + "." + extension);

    try (FileOutputStream output = new FileOutputStream(file, true)) {
      output.write(response.bytes());
      output.flush();
    }
    return file;
  }

  /**
   * Fetches an absolute URL directly through okHttpClient, so the token is added only when
   * filePath is on the server host; the body is streamed to the file through Okio instead of being
   * held in memory.
   */
  public File downloadGeneralDocument(String filePath) throws IOException, AuthentificationException, MaintenanceException, GeneralException {
    final File file = new File(context.getCacheDir(), UUID.randomUUID().toString() + ".pdf");
    final Request request = new Request.Builder().url(filePath).build();
    okhttp3.Response response = okHttpClient.newCall(request).execute();
    if (response.isSuccessful()) {
      BufferedSource source = response.body().source();
      BufferedSink sink = Okio.buffer(Okio.sink(file));
      sink.writeAll(source);
      sink.flush();
      sink.close();
      response.close();
      return file;
    } else {
      response.close();
      // The status code remains readable after close, so the mapping to exceptions still works;
      // 401/403 and 503 map as in callWithResponseOrThrow.
      if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new AuthentificationException();
      } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
        throw new MaintenanceException();
      } else {
        throw new GeneralException();
      }
    }
  }

  /**
   * The analytics event is logged before the request runs, so it is recorded even when the request
   * fails.
   */
  public Boolean sendEmailChange(String email) {
    Map<String, Object> params = new HashMap<>();
    params.put("mail", email);
    params.put("language", getLanguage());
    final Call<Void> call = dataInterface.sendEmailChange(params);
    AnalyticsLogger.logEvent(AnalyticsEvent.EmailChangeSent);
    return callWithStatus(call, "sendEmailChange");
  }

  /**
   * Fetches the selected plan's accounts, then one request per inactive plan in sequence; inactive
   * responses with statuses other than 401/403/503 are skipped, and a failed selected-plan request
   * maps to the usual exceptions without caching anything.
   */
  public Map<String, Map<String, Konto>> getKontoData() throws GeneralException, MaintenanceException, AuthentificationException, IOException {
    if (kontoData == null) {

      final Call<Map<String, Konto>> accountDataCall = dataInterface.getKontoData(selectedPlan
          .getOid());
      final retrofit2.Response<Map<String, Konto>> kontoDataValues = accountDataCall.execute();
      if (kontoDataValues.isSuccessful()) {
        kontoData = new LinkedHashMap<>();
        kontoData.put(selectedPlan.getOid(), kontoDataValues.body());

        try {
          final List<Plan> inactivePlans = getInactivePlans();
          for (Plan plan : inactivePlans) {
            final Call<Map<String, Konto>> inacticeAccountCall = dataInterface.getKontoData(plan.getOid());
            final retrofit2.Response<Map<String, Konto>> inavtiveRsponse = inacticeAccountCall.execute();
            if (inavtiveRsponse.isSuccessful()) {
              kontoData.put(plan.getOid(), inavtiveRsponse.body());
            } else {
              if (inavtiveRsponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED || inavtiveRsponse.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthentificationException();
              } else if (inavtiveRsponse.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
                throw new MaintenanceException();
              }
            }
          }
        } catch (GeneralException ex) { //we still can return active plan data if this call fails
        }

        return kontoData;
      } else {
        if (kontoDataValues.code() == HttpURLConnection.HTTP_UNAUTHORIZED || kontoDataValues.code() == HttpURLConnection.HTTP_FORBIDDEN) {
          throw new AuthentificationException();
        } else if (kontoDataValues.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
          throw new MaintenanceException();
        } else {
          throw new GeneralException();
        }
      }

    } else {
      return kontoData;
    }
  }

  /**
   * Sends the key list from the configValues resource array; a non-2xx response or network error
   * returns a new empty map without caching, so the next call asks again.
   */
  public Map<String, Object> getConfigValues() throws GeneralException, AuthentificationException, MaintenanceException, IOException {
    if (configValues == null) {
      final String[] keysToCheck = context.getResources().getStringArray(R.array.configValues);
      final List<String> keys = Arrays.asList(keysToCheck);
      final Call<Map<String, Object>> configValuesCall = dataInterface.getConfigValues(keys);
      try {
        final retrofit2.Response<Map<String, Object>> response = configValuesCall.execute();
        if (response.isSuccessful()) {
          configValues = response.body();
          return configValues;
        }
      } catch (IOException ex) {
        Log.e("t", "error", ex);
      }
      return new HashMap<>();
    } else {
      return configValues;
    }
  }

  /**
   * Drops plan lists, caches and cache files but keeps UserStorage, then sends the logout request
   * with the given tokens; returns true only for a 2xx response and false on a network error.
   */
  public boolean logout(final String idToken, final String accessToken) {
    clearData(false, true);

    try {
      // Setting Auth-Token here makes the interceptor skip its own token, so the token passed in
      // is the one sent.
      final Request.Builder requestBuilder = new Request.Builder()
          .url(context.getString(R.string.logoutUrl) + "/login/sls/auth?cmd=logout")
          .header("Auth-Token", "Bearer " + accessToken);
      if (idToken != null) {
        requestBuilder.header("ID-Token", idToken);
      }
      final Request request = requestBuilder.build();
      final okhttp3.Response response = okHttpClient.newCall(request).execute();
      return response.isSuccessful();
    } catch (IOException e) {
      Log.e("t", "error", e);
      return false;
    }
  }

  /**
   * Needs basicData loaded and a plan selected, since it reads the name fields and birth date;
   * user is sent as first name, a space, then last name.
   */
  public boolean sendAddressChange(String street, String postbox, String zip, String place, String country, Integer landCd,
                                   String validFrom) {
    Map<String, Object> params = new HashMap<>();
    params.put("ort", place);
    params.put("plz", zip);
    params.put("postfach", postbox);
    params.put("strasse", street);
    params.put("country", country);
    params.put("landCd", landCd);
    params.put("validFrom", validFrom);
    params.put("pOid", getSelectedPlan().getOid());
    params.put("user", basicData.getVorname() + " " + basicData.getName());
    params.put("geburtsdatum", basicData.getGeburtsDat());
    final Call<Void> call = dataInterface.saveAddressChange(params);
    AnalyticsLogger.logEvent(AnalyticsEvent.AddressChangeSent);
    return callWithStatus(call, "sendAddressChange");
  }

  /**
   * Copies the caller's map so it is not changed; user, geburtsdatum and language overwrite any
   * keys of the same name in the copy.
   */
  public boolean sendLebenspartnerChange(Map<String, Object> params) {
    Map<String, Object> mutMap = new HashMap<>(params);
    mutMap.put("user", basicData.getVorname() + " " + basicData.getName());
    mutMap.put("geburtsdatum", basicData.getGeburtsDat());
    mutMap.put("language", getLanguage());
    final Call<Void> call = dataInterface.savePartnerChange(mutMap);
    AnalyticsLogger.logEvent(AnalyticsEvent.BeneficiaryPartnerChangeSent);
    return callWithStatus(call, "sendLebenspartnerChange");
  }

  /**
   * Returns the taxDiff entry of the response; a null body or a missing key throws
   * GeneralException.
   */
  public Double getSteuerersparnis(EinkaufsrechnerPostData postData) throws GeneralException, MaintenanceException,
      AuthentificationException, IOException {
    final Call<Map<String, Double>> call = dataInterface.getSteuerersparnis(postData);
    final Map<String, Double> map = callWithResponseOrThrow(call, "getSteuerersparnis");
    if (map != null && map.containsKey("taxDiff")) {
      return map.get("taxDiff");
    } else {
      throw new GeneralException();
    }
  }

  /**
   * maxEinkauf is sent as its decimal string; the renteAlter entry is returned, and its absence
   * throws GeneralException.
   */
  public Double getEinkaufsData(int maxEinkauf) throws GeneralException, MaintenanceException,
      AuthentificationException, IOException {
    final Call<Map<String, Double>> call = dataInterface.getEinkaufsData(selectedPlan.getOid(),
        String.valueOf(maxEinkauf));
    final Map<String, Double> map = callWithResponseOrThrow(call, "getEinkaufsData");
    if (map != null && map.containsKey("renteAlter")) {
      return map.get("renteAlter");
    } else {
      throw new GeneralException();
    }
  }

  /**
   * Same pattern as getSteuerersparnis, reading taxDiff from the WEF simulation response.
   */
  public Double getWefSteuerbelastung(WefPostData postData) throws GeneralException, MaintenanceException,
      AuthentificationException, IOException {
    final Call<Map<String, Double>> call = dataInterface.getWefSimSteuerbelastung(postData);
    final Map<String, Double> map = callWithResponseOrThrow(call, "getWefSteuerbelastung");
    if (map != null && map.containsKey("taxDiff")) {
      return map.get("taxDiff");
    } else {
      throw new GeneralException();
    }
  }

  /**
   * Same pattern as getEinkaufsData, reading renteAlter from the WEF response.
   */
  public Double getWefData(int maxEinkauf) throws GeneralException, MaintenanceException,
      AuthentificationException, IOException {
    final Call<Map<String, Double>> call = dataInterface.getWefData(selectedPlan.getOid(),
        String.valueOf(maxEinkauf));
    final Map<String, Double> map = callWithResponseOrThrow(call, "getWefData");
    if (map != null && map.containsKey("renteAlter")) {
      return map.get("renteAlter");
    } else {
      throw new GeneralException();
    }
  }

  /**
   * The analytics event is logged before the request, whatever its outcome.
   */
  public boolean sendEinkaufsAntrag(Map<String, Object> antrag) {
    final Call<Void> call = dataInterface.sendEinkaufsAntrag(antrag);
    AnalyticsLogger.logEvent(AnalyticsEvent.BuyInCalculatorSent);
    return callWithStatus(call, "sendEinkaufsAntrag");
  }

  public boolean sendWefAntrag(Map<String, Object> bezugsantrag) {
    final Call<Void> call = dataInterface.sendWEFAntrag(bezugsantrag);
    AnalyticsLogger.logEvent(AnalyticsEvent.ResidentialCalculatorSent);
    return callWithStatus(call, "sendWefAntrag");
  }

  public boolean setDocumentAsRead(String intlId) {
    final Call<Void> call = dataInterface.setDocumentAsRead(intlId);
    return callWithStatus(call, "setDocumentAsRead");
  }

  /**
   * Registers the push token with os fixed to android; returns whether the server answered 2xx.
   */
  public boolean sendDeviceToken(String token) {
    final Map<String, String> body = new HashMap<>();
    body.put("os","android");
    body.put("deviceToken", token);
    final Call<Void> call = dataInterface.sendDeviceToken(body);
    return callWithStatus(call, "sendDeviceToken");
  }

  public TermsOfUseVerifyData getTermsOfUseVerify() throws AuthentificationException, IOException, MaintenanceException, GeneralException {
    final Call<TermsOfUseVerifyData> call = dataInterface.getTermsOfUseVerify();
    return callWithResponseOrThrow(call, "getTermsOfUseVerify");
  }

  /**
   * Collections.emptyMap serializes to an empty JSON object, so the body is {}; any 2xx gives true
   * and other statuses map to the usual exceptions.
   */
  public Boolean postTermsOfUseAccept(String id) throws AuthentificationException, MaintenanceException, GeneralException, IOException {
    final Call<Void> call = dataInterface.termsOfUseAccept(id, Collections.emptyMap());
    final retrofit2.Response<Void> response = call.execute();
    if (response.isSuccessful()) {
      return true;
    } else {
      if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new AuthentificationException();
      } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
        throw new MaintenanceException();
      } else {
        throw new GeneralException();
      }
    }
  }

  /**
   * Blocking, so callers must run it off the main thread; failures are only logged and the
   * previous value is kept.
   */
  public void loadSaeule3aGuthaben() {
    try {
      final Call<Map<String, Map<String, Long>>> call = dataInterface.getSaeule3aGuthaben();
      retrofit2.Response<Map<String, Map<String, Long>>> response = call.execute();
      if (response.isSuccessful()) {
        saeule3aGuthaben = response.body();
      }
    } catch (IOException e) {
      Log.e(DataManager.class.getName(), "Error in loadSaeule3aGuthaben", e);
    }
  }

  /**
   * Reads reported salary and retirement age from basicData, which must be loaded; on failure
   * renteLohnRatio keeps its previous value, initially 0.00.
   */
  public void loadRenteLohnRatio() {
    try {
      final Call<Double> call = dataInterface.getRenteLohnRatio(new RenteLohnRatioPostData(
          basicData.getLohnGemeldet(), basicData.getRenteAlter())
      );
      retrofit2.Response<Double> response = call.execute();
      if (response.isSuccessful()) {
        renteLohnRatio = response.body();
      }
    } catch (IOException e) {
      Log.e(DataManager.class.getName(), "Error in loadRenteLohnRatio", e);
    }
  }

  /**
   * Shared status mapping for blocking calls: 401 or 403 throws AuthentificationException, 503
   * throws MaintenanceException, and any other non-2xx, such as 404, logs the service name and
   * code and throws GeneralException. A 2xx with no body returns null, and network errors
   * propagate as IOException.
   */
  private <T> T callWithResponseOrThrow(Call<T> call, String serviceName) throws IOException, AuthentificationException, MaintenanceException, GeneralException {
    final retrofit2.Response<T> response = call.execute();
    if (response.isSuccessful()) {
      return response.body();
    } else {
      if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new AuthentificationException();
      } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
        throw new MaintenanceException();
      } else {
        Log.e(DataManager.class.getName(), "Error while invoking: " + serviceName +
            ". Respose code: " + response.code() + ", message: " + response.message());
        throw new GeneralException();
      }
    }
  }

  /**
   * Only authorization and maintenance statuses escape; any other non-2xx such as 500, or a
   * network error, yields an immutable empty list so callers can still build partial results.
   */
  private <T> List<T> callWithResponseOrFallback(Call<List<T>> call) throws AuthentificationException, MaintenanceException {
    try {
      retrofit2.Response<List<T>> response = call.execute();
      if (response.isSuccessful()) {
        return response.body();
      } else {
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response
            .code() == HttpURLConnection.HTTP_FORBIDDEN) {
          throw new AuthentificationException();
        } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
          throw new MaintenanceException();
        }
      }
    } catch (IOException ignored) {
    }
    return Collections.emptyList();
  }

  /**
   * Applies no status mapping: any non-2xx is false and a network error is logged and false.
   */
  private boolean callWithStatus(Call<?> call, String serviceName) {
    try {
      retrofit2.Response<?> response = call.execute();
      return response.isSuccessful();
    } catch (IOException e) {
      Log.e(DataManager.class.getName(), "Error while invoking: " + serviceName, e);
      return false;
    }
  }
}
