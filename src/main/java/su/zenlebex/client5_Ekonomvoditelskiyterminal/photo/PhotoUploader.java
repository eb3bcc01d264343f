/*
 * Drives the photo report exchange over OkHttp. start stores the driver's login and password,
 * which form() adds to every later request. restartReport closes any open report and gets a new
 * uuid, upload sends each step's file, and sendReport submits the report. Every request goes
 * through post, which runs asynchronously and hands the outcome to an Answer on the activity's UI
 * thread.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.photo;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Отправка фотоотчёта на веб-сервер службы (адрес getWebUrl()). Все запросы - POST под
 * {webUrl}/photoreport/, каждый несёт поля login и password водителя; ответ 200 - успех, его тело - текст
 * или uuid, иной код - ошибка с текстом в теле:
 *   start  - вход водителя, ответ - сообщение для него (может быть пустым);
 *   close  - uuid: закрыть неотправленный отчёт;
 *   new    - завести отчёт, ответ - его uuid;
 *   upload - multipart: uuid, step, file (снимок шага);
 *   send   - uuid: отчёт собран, отдать на проверку; ответ - сообщение.
 * Ответы передаются в PhotoActivity в её потоке.
 */
public class PhotoUploader {
    private final PhotoActivity activity;
    private final OkHttpClient client = new OkHttpClient.Builder().build();
    private String webUrl;
    private String login = "";
    private String password = "";
    private String uuid;       // отчёт, заведённый на сервере и ещё не отправленный

    public PhotoUploader(PhotoActivity activity, String webUrl) {
        this.activity = activity;
        this.webUrl = webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void start(String login, String password) {
        this.login = login;
        this.password = password;
        post("start", form().build(), new Answer() {
            void ok(String body) {
                // An empty reply is passed as null, so the activity can tell "no message" apart
                // from a message.
                activity.onSessionReady(body.isEmpty() ? null : body);
            }

            void error(String error) {
                activity.onSessionError(error);
            }
        });
    }

    /**
     * Закрывает текущий отчёт, если он есть, и заводит новый.
     */
    public void restartReport() {
        if (uuid == null) {
            requestUuid();
            return;
        }
        post("close", form().addFormDataPart("uuid", uuid).build(), new Answer() {
            void ok(String body) {
                // The uuid is cleared and a new one requested only after the server confirms the
                // close. If the close fails, no new report is requested and the old uuid stays.
                uuid = null;
                requestUuid();
            }

            void error(String error) {
                activity.onCloseError(error);
            }
        });
    }

    private void requestUuid() {
        post("new", form().build(), new Answer() {
            void ok(String body) {
                // Surrounding whitespace, such as a trailing newline, is trimmed so the uuid can
                // be sent back unchanged in later forms.
                uuid = body.trim();
                activity.setUuid(uuid);
            }

            void error(String error) {
                activity.onUuidError(error);
            }
        });
    }

    /**
     * The uuid comes in as a parameter rather than from the field, and is handed back with the
     * step in onStepUploaded, so the activity learns which report and step finished.
     */
    public void upload(final String uuid, File file, final int step) {
        RequestBody body = form()
                .addFormDataPart("uuid", uuid)
                .addFormDataPart("step", String.valueOf(step))
                .addFormDataPart("file", file.getName(), new ProgressBody(file, step))
                .build();
        post("upload", body, new Answer() {
            void ok(String answer) {
                activity.onStepUploaded(uuid, step);
            }

            void error(String error) {
                activity.onUploadError(step, error);
            }
        });
    }

    public void sendReport(String uuid) {
        post("send", form().addFormDataPart("uuid", uuid).build(), new Answer() {
            void ok(String body) {
                // The parameter shadows the field, hence the qualified name. Clearing the field
                // means the next restartReport opens a new report without a close.
                PhotoUploader.this.uuid = null;
                activity.onReportSent(body);
            }

            void error(String error) {
                activity.onSessionError(error);
            }
        });
    }

    private MultipartBody.Builder form() {
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("login", login)
                .addFormDataPart("password", password);
    }

    private void post(final String action, RequestBody body, final Answer answer) {
        Request request = new Request.Builder().url(webUrl + "/photoreport/" + action).post(body).build();
        // enqueue runs the callback on an OkHttp worker thread, so the body is read and the
        // response closed there; only the captured values go to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String text = response.body().string();
                // isSuccessful is true for any 2xx code. For other codes the body text is the
                // error, or the status line when the body is empty.
                final boolean ok = response.isSuccessful();
                final String status = response.toString();
                response.close();
                Log.d("PhotoActivity", "photoreport/" + action + ": " + status);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            answer.ok(text);
                        } else {
                            answer.error(text.isEmpty() ? status : text);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Network failures such as a timeout or no connection reach the same error
                        // branch, carrying the exception's localized message.
                        answer.error(e.getLocalizedMessage());
                    }
                });
            }
        });
    }

    private abstract static class Answer {
        abstract void ok(String body);

        abstract void error(String error);
    }

    /**
     * Тело со снимком, сообщающее активности процент отправленного.
     */
    private class ProgressBody extends RequestBody {
        private final File file;
        private final int step;

        ProgressBody(File file, int step) {
            this.file = file;
            this.step = step;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("image/jpeg");
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = file.length();
            long sent = 0;
            // Starts at -1 so the first chunk always reports, even at 0%.
            int shown = -1;
            Source source = Okio.source(file);
            try {
                // Copies the file in chunks of up to 8192 bytes, flushing after each chunk so the
                // count follows what has been written out.
                for (long n; (n = source.read(sink.buffer(), 8192)) != -1; ) {
                    sent += n;
                    sink.flush();
                    // The zero check avoids dividing by zero. As an example, 106 496 of 1 000 000
                    // bytes gives 10%. Only a changed percent is posted, so the UI thread does not
                    // get one post per chunk.
                    final int percent = total == 0 ? 100 : (int) (sent * 100 / total);
                    if (percent != shown) {
                        shown = percent;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.updateUploadProgress(step, percent);
                            }
                        });
                    }
                }
            } finally {
                source.close();
            }
        }
    }
}
