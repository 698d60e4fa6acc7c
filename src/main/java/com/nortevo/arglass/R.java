package com.nortevo.arglass;

public final class R {
  private R() {}
}
