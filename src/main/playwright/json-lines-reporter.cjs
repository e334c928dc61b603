// The JSON-lines reporter of spec runs: one event a line on stdout, in the order the run goes,
// read by PlaywrightSpecs (began, stepBegan, stepEnded, failed, console, testEnded, ended, couldNotRun).
const COLOR = /\u001b\[[0-9;]*m/g;
const STATUS = { passed: 'PASSED', failed: 'FAILED', timedout: 'TIMED_OUT', interrupted: 'INTERRUPTED' };

const emit = (event) => process.stdout.write(JSON.stringify(event) + '\n');
const plain = (text) => (text == null ? null : String(text).replace(COLOR, ''));

class JsonLinesReporter {
  constructor() {
    this.index = 0;
  }

  printsToStdio() {
    return true;
  }

  onBegin() {
    emit({ event: 'began' });
  }

  // Only the spec's own titled steps count, not Playwright's actions inside them.
  onStepBegin(test, result, step) {
    if (step.category === 'test.step' && !step.parent) emit({ event: 'stepBegan', index: this.index, title: step.title });
  }

  onStepEnd(test, result, step) {
    if (step.category !== 'test.step' || step.parent) return;
    const error = step.error ? plain(step.error.message).split('\n')[0] : null;
    emit({ event: 'stepEnded', index: this.index++, title: step.title, error, durationMs: step.duration });
  }

  onStdOut(chunk) {
    emit({ event: 'console', message: plain(chunk).trimEnd(), level: 'log', timestamp: Date.now(), source: 'test' });
  }

  onStdErr(chunk) {
    emit({ event: 'console', message: plain(chunk).trimEnd(), level: 'error', timestamp: Date.now(), source: 'test' });
  }

  onTestEnd(test, result) {
    if (result.status !== 'passed' && result.status !== 'skipped') {
      const error = result.error || {};
      const screenshot = result.attachments.find((a) => a.name === 'screenshot' && a.path);
      emit({
        event: 'failed',
        message: plain(error.message || `The test ${result.status}.`).split('\n')[0],
        line: error.location ? error.location.line : null,
        snippet: plain(error.snippet),
        screenshot: screenshot ? screenshot.path : null,
      });
    }
    emit({ event: 'testEnded' });
  }

  onError(error) {
    emit({ event: 'couldNotRun', reason: plain(error.message).split('\n')[0] });
  }

  onEnd(result) {
    emit({ event: 'ended', status: STATUS[result.status] || 'INTERRUPTED', durationMs: result.duration });
  }
}

module.exports = JsonLinesReporter;
