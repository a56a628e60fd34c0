package unnamed;

public interface RequestFactory {
  Call create(Request2 request, HttpResponse response);

  /**
   * Shared default that hands every request and response to CallCreator.
   */
  RequestFactory DEFAULT = new RequestFactory() {
    @Override public Call create(Request2 request, HttpResponse response) {
      return CallCreator.create(request, response);
    }
  };
}
