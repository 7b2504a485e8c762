package api2;

/** Error and parsed item of a single-object response. */
public final class ResultPair {

  public Object result;
  public Object error;


}
