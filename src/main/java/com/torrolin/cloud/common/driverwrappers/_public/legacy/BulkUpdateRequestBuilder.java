/*
 * Wraps the driver's bulk update builder, forwarding each call to it unchanged.
 */
package com.torrolin.cloud.common.driverwrappers._public.legacy;

import com.mongodb.DBObject;
import com.mongodb.client.model.Collation;
import com.mongodb.lang.Nullable;

import java.util.List;

@SuppressWarnings("removal")
public class BulkUpdateRequestBuilder {

  private final com.mongodb.BulkUpdateRequestBuilder wrapped;

  public BulkUpdateRequestBuilder(final com.mongodb.BulkUpdateRequestBuilder wrapped) {
    this.wrapped = wrapped;
  }

  @Nullable
  public Collation getCollation() {
    return wrapped.getCollation();
  }

  public BulkUpdateRequestBuilder collation(final Collation collation) {
    wrapped.collation(collation);
    // Returns this wrapper rather than the driver builder, so chained calls stay on the wrapper
    // type.
    return this;
  }

  @Nullable
  public List<? extends DBObject> getArrayFilters() {
    return wrapped.getArrayFilters();
  }

  /**
   * Like the update methods, this returns nothing, so it ends a chain begun with collation.
   */
  public void replaceOne(final DBObject document) {
    wrapped.replaceOne(document);
  }

  public void update(final DBObject update) {
    wrapped.update(update);
  }

  public void updateOne(final DBObject update) {
    wrapped.updateOne(update);
  }
}
