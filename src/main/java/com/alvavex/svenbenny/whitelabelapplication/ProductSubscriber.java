/*
 * Rx Action1 bound to one product. Each emitted value is cast to Boolean and passed to
 * setFavoriteFromObject; a non-Boolean value throws ClassCastException.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import rx.functions.Action1;

final class ProductSubscriber implements Action1 {

  private final ProductInfo product;

  private ProductSubscriber(ProductInfo product) {
    this.product = product;
  }

    public static Action1 create(ProductInfo product) {
    return new ProductSubscriber(product);
  }

  @Override public void call(Object o) {
    product.setFavoriteFromObject((Boolean) o);
  }
}
