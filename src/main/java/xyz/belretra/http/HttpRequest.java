package xyz.belretra.http;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.cbuffer.ContentBuffer;
import xyz.belretra.collection.Func1;

/**
 * HTTP запрос.
 */
public class HttpRequest {
  private static void logFine(String message,Object ... args){
    Logger.getLogger(HttpRequest.class.getName()).log(Level.FINE,message,args);
  }
  
  private static void logFiner(String message,Object ... args){
    Logger.getLogger(HttpRequest.class.getName()).log(Level.FINER,message,args);
  }
  
  private static void logFinest(String message,Object ... args){
    Logger.getLogger(HttpRequest.class.getName()).log(Level.FINEST,message,args);
  }
  
  private static void logInfo(String message,Object ... args){
    Logger.getLogger(HttpRequest.class.getName()).log(Level.INFO,message,args);
  }
  private static void logWarning(String message,Object ... args){
    Logger.getLogger(HttpRequest.class.getName()).log(Level.WARNING,message,args);
  }
  private static void logSevere(String message,Object ... args){
    Logger.getLogger(HttpRequest.class.getName()).log(Level.SEVERE,message,args);
  }
  private static void logException(Throwable ex){
    Logger.getLogger(HttpRequest.class.getName()).log(Level.SEVERE,null,ex);
  }
  
  /**
   * Shared by every instance. Each new request, including copies, takes the next value, so ids are
   * unique within the process and start at 1.
   */
  protected static final AtomicLong sequenceID = new AtomicLong();
  /**
   * Guards the mutable fields. Being reentrant, it lets locked methods call other locking getters,
   * such as getHttpHeaders or getConnectTimeout, without blocking themselves.
   */
  protected final Lock lock;
  
  /**
   * Конструктор с параметром
   * @param url URL запроса
   */
  public HttpRequest(URL url){
    if( url==null )throw new IllegalArgumentException( "url==null" );
    this.url = url;
    lock = new ReentrantLock();
  }
  
  /**
   * Конструктор с параметрами
   * @param url URL зарпоса
   * @param httpClient HTTP клиент
   */
  public HttpRequest(URL url,HttpClient httpClient){
    if( url==null )throw new IllegalArgumentException( "url==null" );
    if( httpClient==null )throw new IllegalArgumentException( "httpClient==null" );
    this.httpClient = httpClient;
    this.url = url;
    lock = new ReentrantLock();
  }
  
  /**
   * Копирует запрос их указанного
   * @param source копируемый запрос
   */
  public HttpRequest(HttpRequest source){
    if( source==null )throw new IllegalArgumentException( "source==null" );
    // Holds the source's lock so the copy sees one consistent state; the source's getters take the
    // same lock again, which reentrancy allows. Headers are cloned, so changing them on the copy
    // does not touch the source. The client and data function are shared. The content buffer,
    // offset, download limit, redirect flag and listeners keep their defaults in the copy.
    try{
      source.lock.lock();
      httpClient = source.getHttpClient();
      httpHeaders = source.getHttpHeaders().clone();
      method = source.getMethod();
      url = source.getUrl();
      async = source.isAsync();
      connectTimeout = source.getConnectTimeout();
      readTimeout = source.getReadTimeout();
      // The final field is assigned here, inside the try. The copy gets its own lock and never
      // shares the source's.
      lock = new ReentrantLock();
      data = source.getData();
    }finally{
      source.lock.unlock();
    }
  }
  
  /**
   * Создание полной копии объекта
   * @return полное клонирование
   */
  @Override
  public HttpRequest clone(){
    return new HttpRequest(this);
  }
  
  /**
   * Возвращает ИД запроса (уникальный номер)
   * @return уникальный номер запроса
   */
  public final long getId(){
    return id;
  }
  /**
   * The field initializer runs in every constructor, so a clone gets a fresh id rather than the
   * source's.
   */
  public final long id = sequenceID.incrementAndGet();
  
  /**
   * URL
   */
  private URL url = null;
  
  /**
   * Возвращает URL запроса
   * @return URL запроса
   */
  public URL getUrl(){
    try{
      lock.lock();
      return url;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Указывает URL
   * @param url URL
   */
  public void setUrl(URL url){
    if( url==null )throw new IllegalArgumentException( "url==null" );
    try{
      lock.lock();
      this.url = url; 
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Метод запроса
   */
  private String method = "GET";
  
  /**
   * Возвращает метод запроса
   * @return метод запроса
   */
  public String getMethod(){
    try{
      lock.lock();
      if( method==null )method = "GET";
      return method; 
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Указывает метод запроса
   * @param method метод запроса
   */
  public void setMethod(String method){
    if( method==null )throw new IllegalArgumentException( "method==null" );
    try{
      lock.lock();
      this.method = method;
    }finally{
      lock.unlock();
    }
  }
  
  private HttpClient httpClient = null;
  
  /**
   * Возвращает HTTP клиент
   * @return HTTP клиент
   */
  public HttpClient getHttpClient(){
    try{
      lock.lock();
      // Creates a default client on first use and keeps it, so later calls and openURLConnection
      // use the same instance. After setHttpClient(null), the next call creates a new default.
      if( httpClient==null )httpClient = new HttpClient();
      return httpClient;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Устанавилвает HTTP клиент
   * @param httpClient HTTP клиент
   */
  public void setHttpClient(HttpClient httpClient){
    try{
      lock.lock();
      this.httpClient = httpClient;
    }finally{
      lock.unlock();
    }
  }
  
  private HttpHeaders httpHeaders = null;

  /**
   * Возвращает заголовки запроса, при отсутствии создает их
   * @return заголовки запроса
   */
  public HttpHeaders getHttpHeaders(){
    try{
      lock.lock();
      // Created on first use. setHttpHeaders(null) is accepted, and the next call then starts from
      // empty headers.
      if( httpHeaders==null )httpHeaders = new HttpHeaders();
      return httpHeaders; 
    }finally{
      lock.unlock();
    }
  }

  /**
   * Назначает заголовок запросов
   * @param headers заголовок запросов или NULL
   */  
  public void setHttpHeaders(HttpHeaders headers){
    try{
      lock.lock();
      httpHeaders = headers;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Указвыает заголовки запроса для указанного запроса
   * @param connection Запрос куда применяются заголовки из заданного
   */
  public void applyHeadersTo(URLConnection connection){
    try{
      lock.lock();
      if( connection==null )throw new IllegalArgumentException( "connection==null" );
      for( Map.Entry<String,List<String>> e : getHttpHeaders().getMultiMap().entrySet() ){
        String k = e.getKey();
        List<String> lv = e.getValue();
        // Skips entries with a null key or no values. Only the first value of each key is set, and
        // setRequestProperty replaces any value the connection already holds for that key.
        if( k==null || lv==null || lv.isEmpty() )continue;
        String v = lv.get(0);
        connection.setRequestProperty( k, v );
      }
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Возвращает идентификатор браузера указанный в заголовке или в HTTP клиенте
   * @return идентификатор браузера
   */
  public String getUserAgent(){
    // A User-Agent in the headers wins. Otherwise the client's value is copied into the headers,
    // so applyHeadersTo later sends it. Reads the field rather than getHttpClient, so no client is
    // created here, and with no client it returns null.
    try{
      lock.lock();
      HttpHeaders hh = getHttpHeaders();
      String ua = hh.getUserAgent();
      if( ua!=null )return ua;
      
      if( httpClient==null )return null;
      String ua1 = httpClient.getUserAgent();
      if( ua1==null )return null;
      hh.setUserAgent(ua1);
      
      return ua1;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Указывает идентификатор браузера в заголовке запроса
   * @param userAgent идентификатор браузера
   */
  public void setUserAgent(String userAgent){
    try{
      lock.lock();
      getHttpHeaders().setUserAgent(userAgent);
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Время ожидания соединения
   */
  protected Integer connectTimeout = null;
  
  /**
   * Возвращает время ожидания соединения
   * @return connection timeout
   */
  public int getConnectTimeout(){
    try{
      lock.lock();
      // Resolved once and then cached. It takes the client's value if a client is set at that
      // moment, else 30000 ms. A client set afterwards does not change a cached value.
      if( connectTimeout==null ){
        if( httpClient!=null )
          connectTimeout = httpClient.getConnectTimeout();
        else
          connectTimeout = 30000;
          
        return connectTimeout;
      }else{
        return connectTimeout;
      }
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Указывает время ожидания соединения
   * @param connectTimeoutMS connection timeout в мсек
   */
  public void setConnectTimeout(int connectTimeoutMS){
    // Zero is accepted; on an HttpURLConnection, zero means wait without limit.
    if( connectTimeoutMS<0 )throw new IllegalArgumentException( "connectTimeoutMS<0" );
    try{
      lock.lock();
      connectTimeout = connectTimeoutMS;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Время ожидания чтения данных
   */
  protected Integer readTimeout = null;
  
  /**
   * Возвращает Read timeout
   * @return Read timeout в мсек
   */
  public int getReadTimeout(){
    try{
      lock.lock();
      // Same rule as the connect timeout: cached on first read, taken from the client if present,
      // else 30000 ms.
      if( readTimeout==null ){
        if( httpClient!=null )
          readTimeout = httpClient.getReadTimeout();
        else
          readTimeout = 30000;
          
        return readTimeout;
      }else{
        return readTimeout;
      }
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Указывает время ожидания чтения данных
   * @param readTimeoutMS Read timeout в мсек
   */
  public void setReadTimeout(int readTimeoutMS){
    if( readTimeoutMS<0 )throw new IllegalArgumentException( "readTimeoutMS<0" );
    try{
      lock.lock();
      readTimeout = readTimeoutMS;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Слушатели событий
   */
  protected final HttpListenersHelper httpListenerHelper = new HttpListenersHelper();
  
  /**
   * Возвращает слушатели событий
   * @return set слушателей
   */
  public Set<HttpListener> getListeners(){
    return httpListenerHelper.getListeners();
  }
  
  /**
   * Добавляет слушатель событий
   * @param listener Слушатель
   * @return auto closeable - для удаления слушателя
   */
  public Closeable addListener(HttpListener listener){
    return httpListenerHelper.addListener(listener);
  }
  
  /**
   * Добавляет слушатель событий
   * @param listener Слушатель
   * @param weakLink true - слабая ссылки на слушатель.
   * @return auto closeable - для удаления слушателя
   */
  public Closeable addListener(HttpListener listener, boolean weakLink){
    return httpListenerHelper.addListener(listener, weakLink);
  }
  
  /**
   * Удаляет слушатель событий
   * @param listener Слушатель
   */
  public void removeListener(HttpListener listener){
    httpListenerHelper.removeListener(listener);
  }
  
  /**
   * Отсылка события
   * @param event событие
   */
  protected void fireEvent(HttpEvent event){
    httpListenerHelper.fireEvent( event );
  }

  /**
   * Указывает исалоьзование асинхронного запроса
   */
  protected Boolean async = null;
  
  /**
   * Асинхронность запроса
   * @return true - да/ false - нет
   */
  public boolean isAsync(){
    try{
      lock.lock();
      // Unset counts as false and is cached on first read.
      if( async==null )async=false;
      return async; 
    }finally{
      lock.unlock();
    }
  }

  /**
   * Указнает пользование аснихронного запроса
   * @param async true - асинхронный запрос, false - нет
   */
  public void setAsync(boolean async){
    try{
      lock.lock();
      this.async = async;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Куда сохранять данные
   */
  protected ContentBuffer contentBuffer = null;

  /**
   * Возвращает буффер
   * @return буффер
   */
  public ContentBuffer getContentBuffer(){
    try{
      lock.lock();
      return contentBuffer; 
    }finally{
      lock.unlock();
    }
  }

  /**
   * Указывает буффер
   * @param contentBuffer буффер
   */
  public void setContentBuffer(ContentBuffer contentBuffer){
    try{
      lock.lock();
      this.contentBuffer = contentBuffer; 
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * С какого байта получать контект
   */
  protected long contentOffsetStart = -1;
  
  /**
   * Возвращает с какого байта получать контект
   * @return с какого байта получать контект или -1 - с начала
   */
  public long getContentOffsetStart(){
    try{
      lock.lock();
      return contentOffsetStart; 
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Указывает, с какого байта начать получение контектна
   * @param contentOffsetStart с какого байта начинать (-1 - с начала)
   */
  public void setContentOffsetStart(long contentOffsetStart){
    try{
      lock.lock();
      this.contentOffsetStart = contentOffsetStart; 
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * -1 means no limit.
   */
  protected long maxDownloadSize = -1;
  
  /**
   * Возвращает макс. размер загружаемого контента
   * @return макс. размер загружаемого контента 
   * <p>
   * -1 - нет ограничений или объем буффера неизвестен
   */
  public long getMaxDownloadSize(){
    try{
      lock.lock();
      return maxDownloadSize;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Устанавливает макс. размер загружаемого контента
   * @param maxSize макс. размер загружаемого контента
   * <p>
   * Если указать -1, то ограничения не устанавлиаются
   */
  public void setMaxDownloadSize(long maxSize){
    try{
      lock.lock();
      maxDownloadSize = maxSize;
    }finally{
      lock.unlock();
    }
  }
  
  protected boolean followRedirect = true;
  protected Func1<Object,URLConnection> data;

  public boolean isFollowRedirect(){
    try{
      lock.lock();
      return followRedirect; 
    }finally{lock.unlock();}
  }
  public void setFollowRedirect(boolean followRedirect){
    try{
      lock.lock();
      this.followRedirect = followRedirect; 
    }finally{lock.unlock();}
  }

  public Func1<Object, URLConnection> getData(){
    try{
      lock.lock();
      return data; 
    }finally{lock.unlock();}
  }
  public void setData(Func1<Object, URLConnection> data){
    try{
      lock.lock();
      this.data = data; 
    }finally{lock.unlock();}
  }
  
  /**
   * Called under the lock from openURLConnection. It fills the User-Agent header from the client
   * only when the headers have none.
   */
  protected void prepareUserAgent(java.net.URLConnection connection){
    HttpHeaders hh = getHttpHeaders();
    String ua = hh.getUserAgent();
    if( ua==null ){
      if( httpClient==null )return;
      String ua1 = httpClient.getUserAgent();
      if( ua1==null )return;
      hh.setUserAgent(ua1);
    }
  }
  
  /**
   * A Cookie already present on the connection is copied into the headers only when the headers
   * carry no cookie, so an explicit header cookie wins. This must run before applyHeadersTo, which
   * writes the headers back to the connection.
   */
  protected void prepareRequiredHeaders(java.net.URLConnection connection){
    logFine("prepareRequiredHeaders");
    if( connection!=null ){
      if( httpHeaders==null )httpHeaders = new HttpHeaders();
      
      String cookie = connection.getRequestProperty("Cookie");
      if( cookie!=null ){
        String existsCookie = httpHeaders.getCookie();
        if( existsCookie==null )httpHeaders.setCookie(cookie);
      }
    }
    
    prepareUserAgent(connection);
  }
  
  /**
   * Holds the lock for the whole setup. Proxies come from the client's selector: with none, the
   * URL is opened directly; otherwise each proxy is tried in order until one opens. openConnection
   * does not connect, so request properties can still be set afterwards.
   */
  public java.net.URLConnection openURLConnection() 
    throws IOException
  {
    HttpClient client = null;
    List<java.net.Proxy> lproxy = null;
    java.net.URLConnection connection = null;
    
    try{
      lock.lock();
      client = getHttpClient();
      
      // A URL that is not a valid URI is logged and handled as if no proxies were listed, so it is
      // opened directly.
      try{
        lproxy = client.getProxySelector().select(url.toURI());
      }catch( URISyntaxException ex ){
        Logger.getLogger(HttpRequest.class.getName()).log(Level.SEVERE, null, ex);
      }
      
      if( lproxy==null || lproxy.isEmpty() ){
        logFine("open url connection: {0}", url);
        connection = url.openConnection();
      }else{
        IOException err = null;
        // Stops at the first proxy that opens. err is reset on each attempt, so an exception is
        // thrown only when the last attempt failed and no connection exists.
        for( java.net.Proxy p : lproxy ){
          if( connection!=null )break;
          try{
            err = null;
            logFine("open url connection: {0} through proxy {1}", url, p);
            connection = url.openConnection(p.type()==java.net.Proxy.Type.DIRECT ? java.net.Proxy.NO_PROXY : p);
          }catch( IOException ex ){
            err = ex;
            connection = null;
            logException(err);
          }
        }
        if( err!=null )throw err;
      }
      
      if( connection==null )throw new IOException("can't open connection to "+url);
      
      // Both steps must finish before the connection connects. Request properties cannot be set
      // once it has connected.
      prepareRequiredHeaders(connection);
      applyHeadersTo(connection);
      
      if( connection instanceof HttpURLConnection ){
        HttpURLConnection httpConnection = (HttpURLConnection)connection;
        
        if( method!=null ){
          try {
            // An unsupported method name is only logged, and the connection keeps its default
            // method, GET.
            httpConnection.setRequestMethod(method);
          } catch (ProtocolException ex) {
            Logger.getLogger(HttpRequest.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
        
        // Automatic redirects are always off on the connection itself, whatever followRedirect
        // holds.
        httpConnection.setInstanceFollowRedirects(false);
        // Goes through the getters so unset values resolve to the client's timeouts or to 30000
        // ms.
        httpConnection.setConnectTimeout( getConnectTimeout() );
        httpConnection.setReadTimeout( getReadTimeout() );
      }
      
      return connection;
    }finally{
      lock.unlock();
    }
  }
  
  /**
   * Never throws. A failure to open becomes a response that carries the IOException.
   */
  public HttpResponse createResponse() {
    try{
      return new HttpResponse(this, openURLConnection());
    }catch( IOException ex ){
      Logger.getLogger( HttpRequest.class.getName() ).log( Level.SEVERE, null, ex );
      return new HttpResponse( this,ex );
    }
  }
}
