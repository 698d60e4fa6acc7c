parcelable android.content.Intent;
parcelable android.os.Bundle;
parcelable android.os.ParcelFileDescriptor;
parcelable android.view.KeyEvent;
parcelable android.view.MotionEvent;
parcelable android.view.Surface;
interface io.nortevo.arlinux.ISystemWindowPolicy;
