// Replicator stand-in part (q1_2): a replicator status, its activity level, error
// and progress.
package c3;

public final class y1_2 {
  private final r1_2 level;
  private final k0_2 error;
  private final Progress progress;

  public y1_2(r1_2 level, k0_2 error, long completed, long total) {
    this.level = level;
    this.error = error;
    this.progress = new Progress(completed, total);
  }

  public r1_2 b() {
    return level;
  }

  public k0_2 d() {
    return error;
  }

  public Progress e() {
    return progress;
  }

  // The changes completed and the changes known so far.
  public static final class Progress {
    private final long completed;
    private final long total;

    Progress(long completed, long total) {
      this.completed = completed;
      this.total = total;
    }

    public long a() {
      return completed;
    }

    public long b() {
      return total;
    }
  }
}
