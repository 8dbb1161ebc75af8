/*
 * Turns an AppException into dialog text, with title, message and button labels, and delivers it
 * through a Callback instead of returning it. loadMessage picks a path by exception type. Server
 * exceptions start from texts carried in the exception, while coded exceptions look up an
 * AlertInfo for an ErrorCode built from the code and the screen id for messageKey, read by
 * ErrorMessageLoader with the default locale. Most paths then fill null buttons and texts with
 * string-resource defaults, and every path passes the text, an optional TimedError and the
 * caller's callback to ErrorMessageFormatter.fillPlaceholders.
 */
package no.calvadex.mobile.error2;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Locale;

import no.akt.aktbillett.R;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.error.MessageException;
import no.calvadex.mobile.loader.Callback;
import no.calvadex.mobile.model.FragmentIdRegistry;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.AssetReader;
import no.calvadex.mobile.util.Logger;

public final class ErrorMessageController {

  /**
   * Looked up in FragmentIdRegistry.fragmentIds; the id it maps to goes into every ErrorCode this
   * controller builds.
   */
  private final String messageKey;
  final ErrorMessageFormatter messageLoader;
  private final Context context;
  private final ErrorMessageLoader mappingReader;

  public ErrorMessageController(Context context, String messageKey) {
    // A ContextWrapper, such as an Activity, is swapped for its application context, so the
    // controller and its helpers do not hold on to a screen.
    this.context = context instanceof ContextWrapper ? context.getApplicationContext() : context;
    this.messageKey = messageKey;
    // The loader is given the default locale as it stands when the controller is built.
    this.mappingReader =
        new ErrorMessageLoader(new AssetReader(this.context), Locale.getDefault());
    messageLoader = new ErrorMessageFormatter(this.context);
  }

  /** The confirm-use screen's name for loadMessage. */
  public final void handleException(AppException exception, boolean enableRetry, Callback<DialogText> callback) {
    loadMessage(exception, enableRetry, callback);
  }

  /** The settings screen's name for loadMessage. */
  public final void readMessage(AppException exception, boolean enableRetry, Callback<DialogText> callback) {
    loadMessage(exception, enableRetry, callback);
  }

  /** The ticket view's name for loadMessage. */
  public final void readErrorMessage(AppException exception, boolean enableRetry, Callback<DialogText> callback) {
    loadMessage(exception, enableRetry, callback);
  }

  /**
   * The first matching branch wins, and order matters. AppServerException and EndpointException
   * are both passed to createErrorDescriptor, which takes a CodeException, so they are
   * CodeException subtypes and must be tested before that branch.
   */
  public final void loadMessage(
      AppException exception,
      boolean enableRetry,
      Callback<DialogText> callback) {
    if (exception instanceof AppServerException) {
      loadTimedMessage(enableRetry, callback, (AppServerException) exception);
    } else if (exception instanceof EndpointException) {
      loadDetailedMessage(enableRetry, callback, (EndpointException) exception);
    } else if (exception instanceof CodeException) {
      loadKeyedMessage(enableRetry, callback, (CodeException) exception);
    } else if (exception instanceof MessageException) {
      loadMessageException(callback, (MessageException) exception);
    } else {
      loadGenericMessage(enableRetry, callback, exception);
    }
  }

  private void loadGenericMessage(
      boolean enableRetry,
      Callback<DialogText> callback, AppException unknownException) {
    final DialogText dialogText = new DialogText();
    // Retry buttons need both the caller's enableRetry and the exception's isRetryable;
    // enableRetry true with isRetryable false gives a single Close button.
    applyDefaultButtons(dialogText, enableRetry && unknownException.isRetryable());
    applyDefaultTexts(unknownException, dialogText);
    messageLoader.fillPlaceholders(dialogText, null, callback);
  }

  private void loadMessageException(
      Callback<DialogText> callback, MessageException ex) {
    // The dialog comes from the exception's own message alone; neither applyDefaultButtons nor
    // applyDefaultTexts runs on this path.
    DialogText dialogText = new DialogText(ex.message);
    messageLoader.fillPlaceholders(dialogText, null, callback);
  }

  private void loadTimedMessage(
      final boolean enableRetry,
      final Callback<DialogText> callback,
      final AppServerException ex) {
    final DialogText dialogText = new DialogText();
    final ErrorCode errorCode = createErrorDescriptor(ex);
    // CurrentTime from the server is multiplied by 1000 before it reaches TimedError, so a value
    // of 60 becomes 60000.
    final TimedError timedError = new TimedError(errorCode, ex.getLong("CurrentTime") * 1000L);
    // The server's Title, Message and button labels go in first, so applyDefaultButtons only fills
    // labels the server left null.
    dialogText.copyFrom(toErrorDialog(ex));
    applyDefaultButtons(dialogText, enableRetry && ex.isRetryable());
    // Only look up the local mapping when the server did not provide both texts
    if (dialogText.title == null || dialogText.message == null) {
      loadCodeMessage(
          errorCode,
          new Callback<AlertInfo>() {
            @Override
            public void callback(AlertInfo arg) {
              if (dialogText.title == null) {
                dialogText.withTitle(arg.title);
              }
              if (dialogText.message == null) {
                dialogText.withMessage(arg.message);
              }
              // Texts get defaults only on this lookup branch; the other branch already has both.
              applyDefaultTexts(ex, dialogText);
              messageLoader.fillPlaceholders(dialogText, timedError, callback);
            }
          });
    } else {
      messageLoader.fillPlaceholders(dialogText, timedError, callback);
    }
  }

  private void loadKeyedMessage(
      final boolean enableRetry,
      final Callback<DialogText> callback,
      final CodeException keyedException) {
    final DialogText dialogText = new DialogText();
    final ErrorCode codeDescriptor = createErrorDescriptor(keyedException);
    // The whole AlertInfo is copied in, then only null buttons and texts get defaults; the
    // TimedError carries no time.
    loadCodeMessage(codeDescriptor, new Callback<AlertInfo>() {
      @Override
      public void callback(AlertInfo arg) {
        dialogText.copyFrom(arg);
        applyDefaultButtons(dialogText, enableRetry && keyedException.isRetryable());
        applyDefaultTexts(keyedException, dialogText);
        TimedError timedError = new TimedError(codeDescriptor, null);
        messageLoader.fillPlaceholders(dialogText, timedError, callback);
      }
    });
  }

  private void loadDetailedMessage(
      final boolean enableRetry,
      final Callback<DialogText> callback,
      final EndpointException ex) {
    final DialogText dialogText = new DialogText();
    // This ErrorCode also carries the exception's path; the rest of the flow matches
    // loadKeyedMessage.
    final ErrorCode codeDescriptor = createErrorDescriptor(ex);
    loadCodeMessage(codeDescriptor, new Callback<AlertInfo>() {
      @Override
      public void callback(AlertInfo arg) {
        if (dialogText.title == null) {
          dialogText.withTitle(arg.title);
        }
        if (dialogText.message == null) {
          dialogText.withMessage(arg.message);
        }
        applyDefaultButtons(dialogText, enableRetry && ex.isRetryable());
        applyDefaultTexts(ex, dialogText);
        TimedError timedError = new TimedError(codeDescriptor, null);
        messageLoader.fillPlaceholders(dialogText, timedError, callback);
      }
    });
  }

  /**
   * Only fields still null are filled. Coded exceptions get the with-errorcode message, formatted
   * with the owner possessive and phone number strings; all others get the message without an
   * error code.
   */
  final void applyDefaultTexts(
      AppException ex,
      DialogText dialogText) {

    if (ex instanceof CodeException) {
      if (dialogText.title == null) {
        dialogText.withTitle(context.getString(R.string.exception_default_title));
      }

      if (dialogText.message == null) {
        dialogText.withMessage(
            context.getString(
                R.string.exception_default_with_errorcode,
                context.getString(R.string.app_cs_owner_possessive),
                context.getString(R.string.owner_phone_number_pretty_format)));
      }
    } else {
      if (dialogText.title == null) {
        dialogText.withTitle(context.getString(R.string.exception_default_title));
      }

      if (dialogText.message == null) {
        dialogText.withMessage(context.getString(R.string.exception_default_without_errorcode));
      }
    }
  }

  /**
   * Any exception from the registry lookup or the ErrorCode constructor is logged with messageKey
   * and rethrown unchanged, and the caller's callback is then never called.
   */
  private ErrorCode createErrorDescriptor(CodeException ex) {
    try {
      ErrorCode codeDescriptor;
      if (ex instanceof EndpointException) {
        codeDescriptor = new ErrorCode(
            ex.code,
            FragmentIdRegistry.fragmentIds.get(messageKey),
            ((EndpointException) ex).path);
      } else {
        codeDescriptor = new ErrorCode(ex.code, FragmentIdRegistry.fragmentIds.get(messageKey));
      }
      return codeDescriptor;
    } catch (Exception e) {
      Logger.logWarning("ErrorMessageController", "Failed looking up message key id for " + messageKey);
      throw e;
    }
  }

  /**
   * Labels already set are kept. Retryable gives Retry and Cancel; otherwise only a Close positive
   * label is filled and negativeText stays as it was.
   */
  final void applyDefaultButtons(DialogText dialogText, boolean isRetryable) {
    if (isRetryable) {
      if (dialogText.positiveText == null) {
        dialogText.positiveText = context.getString(R.string.dialog_retry_okbtn);
      }

      if (dialogText.negativeText == null) {
        dialogText.negativeText = context.getString(R.string.cancel);
      }
    } else {
      if (dialogText.positiveText == null) {
        dialogText.positiveText = context.getString(R.string.close);
      }
    }
  }

  /**
   * Reads texts straight from the exception's keyed values. With retry, RetryButton becomes
   * positive and CloseButton negative; without it, CloseButton becomes the positive button.
   */
  public static DialogText toErrorDialog(AppServerException exception) {
    final DialogText build = new DialogText();
    build.withTitle(exception.getString("Title"));
    build.withMessage(exception.getString("Message"));
    if (exception.isRetryable()) {
      build.positiveText = exception.getString("RetryButton");
      build.negativeText = exception.getString("CloseButton");
    } else {
      build.positiveText = exception.getString("CloseButton");
    }
    return build;
  }

  /**
   * On a load error, which is logged, or an empty result, the caller still gets a new AlertInfo,
   * so each caller goes on to applyDefaultTexts and fillPlaceholders.
   */
  private void loadCodeMessage(ErrorCode errorCode, final Callback<AlertInfo> callback) {
    mappingReader.load(errorCode, new ErrorMessageLoader.MessageCallback() {
      @Override
      public void onSuccess(AlertInfo message) {
        callback.callback(message);
      }

      @Override
      public void onError(Exception e) {
        Logger.logException("ErrorMessageController", "Failed to read error message mappings from file", e);
        callback.callback(new AlertInfo());
      }

      @Override
      public void onEmpty() {
        callback.callback(new AlertInfo());
      }
    });
  }
}
